package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.LocalStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A modal dialog holding an input panel above a row of buttons. The OK button runs the OK action,
 * which closes the window only if it hides it; Cancel and (unless turned off) Escape close it.
 */
public class OKButtonWindow extends JDialog {

	public static final int OK_BUTTON = 1;
	public static final int CANCEL_BUTTON = 2;

	private final PelnoviaGUI mdGUI;
	private final ButtonPanel buttonPanel;
	private boolean escapeKeyCancels = true;
	private String sizeKey = null;
	private String locationKey = null;
	private Dimension defaultSize = null;

	/**
	 * @param inputPanel the panel to show, or null to give it later with setInputPanel
	 * @param buttons OK_BUTTON and/or CANCEL_BUTTON
	 */
	public OKButtonWindow(PelnoviaGUI mdGUI, Component parent, String title, JComponent inputPanel, int buttons) {
		super(parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent), title, ModalityType.APPLICATION_MODAL);
		this.mdGUI = mdGUI;
		buttonPanel = new ButtonPanel(buttons);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		if (inputPanel != null) {
			setInputPanel(inputPanel);
		}
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		getRootPane().registerKeyboardAction(e -> {
			if (escapeKeyCancels) {
				setVisible(false);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public void setInputPanel(JComponent inputPanel) {
		getContentPane().add(inputPanel, BorderLayout.CENTER);
	}

	public void setEscapeKeyCancels(boolean escapeKeyCancels) {
		this.escapeKeyCancels = escapeKeyCancels;
	}

	/**
	 * The window's size, and its location, are kept in the book's local settings: the size as
	 * "w,h" under sizeKey and the location as "x,y" under locationKey, or, with no locationKey, both
	 * as "w,h,x,y" under sizeKey. defaultSize is used until something is stored.
	 */
	public void setRememberSizeLocationKeys(String sizeKey, String locationKey, Dimension defaultSize) {
		this.sizeKey = sizeKey;
		this.locationKey = locationKey;
		this.defaultSize = defaultSize;
	}

	public ButtonPanel getButtonPanel() {
		return buttonPanel;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible && !isVisible()) {
			placeWindow();
		} else if (!visible && isVisible()) {
			rememberPlace();
		}
		super.setVisible(visible);
	}

	private void placeWindow() {
		pack();
		setLocationRelativeTo(getOwner());
		if (sizeKey == null) {
			return;
		}
		LocalStorage settings = mdGUI.getBook().getLocalStorage();
		int[] size = settings.getIntArray(sizeKey);
		int[] location = locationKey != null ? settings.getIntArray(locationKey) : size.length == 4 ? Arrays.copyOfRange(size, 2, 4) : new int[0];
		Dimension d = size.length >= 2 ? new Dimension(size[0], size[1]) : defaultSize;
		if (d != null) {
			setSize(Math.max(d.width, getWidth()), Math.max(d.height, getHeight()));
		}
		if (location.length == 2) {
			setLocation(location[0], location[1]);
		}
	}

	private void rememberPlace() {
		if (sizeKey == null) {
			return;
		}
		LocalStorage settings = mdGUI.getBook().getLocalStorage();
		Rectangle b = getBounds();
		if (locationKey == null) {
			settings.put(sizeKey, new int[] {b.width, b.height, b.x, b.y});
		} else {
			settings.put(sizeKey, new int[] {b.width, b.height});
			settings.put(locationKey, new int[] {b.x, b.y});
		}
		settings.save();
	}

	/** The row of buttons at the bottom of the window. */
	public class ButtonPanel extends JPanel {

		private final JButton okButton = new JButton(new AbstractAction(mdGUI.getStr("ok")) {
			public void actionPerformed(ActionEvent e) {
				OKButtonWindow.this.setVisible(false);
			}
		});

		ButtonPanel(int buttons) {
			super(new FlowLayout(FlowLayout.RIGHT));
			if ((buttons & CANCEL_BUTTON) != 0) {
				JButton cancelButton = new JButton(mdGUI.getStr("cancel"));
				cancelButton.addActionListener(e -> OKButtonWindow.this.setVisible(false));
				add(cancelButton);
			}
			if ((buttons & OK_BUTTON) != 0) {
				add(okButton);
				OKButtonWindow.this.getRootPane().setDefaultButton(okButton);
			}
		}

		/** The OK button runs this action and shows its name. */
		public void setOKAction(Action action) {
			okButton.setAction(action);
		}
	}
}
