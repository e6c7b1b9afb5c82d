package com.pelnovia.awt;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JLabel;

/**
 * A label that looks like a link: it shows its action's name and runs the action when clicked.
 */
public class JLinkLabel extends JLabel {

	public JLinkLabel(Action action) {
		super((String) action.getValue(Action.NAME));
		setForeground(Color.BLUE);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				action.actionPerformed(new ActionEvent(JLinkLabel.this, ActionEvent.ACTION_PERFORMED, getText()));
			}
		});
	}
}
