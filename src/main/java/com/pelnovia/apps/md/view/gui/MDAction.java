package com.pelnovia.apps.md.view.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that runs a callback, built in one chain: MDAction.make("Save").callback(() -> save()).
 */
public class MDAction extends AbstractAction {

	private Runnable callback;

	public static MDAction make() {
		return new MDAction();
	}

	public static MDAction make(String name) {
		return make().name(name);
	}

	public MDAction callback(Runnable callback) {
		this.callback = callback;
		return this;
	}

	/** Sets the name that menu items and buttons made from this action show. */
	public MDAction name(String name) {
		putValue(NAME, name);
		return this;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		callback.run();
	}
}
