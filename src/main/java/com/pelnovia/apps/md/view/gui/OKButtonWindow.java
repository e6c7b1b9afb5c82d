package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.LocalStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A modal dialog holding an input panel above a row of buttons. The OK button runs the OK action,
 * which closes the window only if it hides it; Cancel closes it.
 */
public class OKButtonWindow extends JDialog {

	private final PelnoviaGUI mdGUI;
	private final ButtonPanel buttonPanel;
	private String sizeKey = null;
	private Dimension defaultSize = null;

	public OKButtonWindow(PelnoviaGUI mdGUI, Component parent, String title, JComponent inputPanel, int buttons) {
		super((Window) parent, title, ModalityType.APPLICATION_MODAL);
		this.mdGUI = mdGUI;
		buttonPanel = new ButtonPanel();
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	public void setInputPanel(JComponent inputPanel) {
		getContentPane().add(inputPanel, BorderLayout.CENTER);
	}

	public void setEscapeKeyCancels(boolean escapeKeyCancels) {
	}

	/**
	 * The window's size and location are kept in the book's local settings as "w,h,x,y" under
	 * sizeKey. defaultSize is used until something is stored.
	 */
	public void setRememberSizeLocationKeys(String sizeKey, String locationKey, Dimension defaultSize) {
		this.sizeKey = sizeKey;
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
		LocalStorage settings = mdGUI.getBook().getLocalStorage();
		int[] size = settings.getIntArray(sizeKey);
		int[] location = size.length == 4 ? Arrays.copyOfRange(size, 2, 4) : new int[0];
		Dimension d = size.length >= 2 ? new Dimension(size[0], size[1]) : defaultSize;
		setSize(Math.max(d.width, getWidth()), Math.max(d.height, getHeight()));
		if (location.length == 2) {
			setLocation(location[0], location[1]);
		}
	}

	private void rememberPlace() {
		LocalStorage settings = mdGUI.getBook().getLocalStorage();
		Rectangle b = getBounds();
		settings.put(sizeKey, new int[] {b.width, b.height, b.x, b.y});
		settings.save();
	}

	/** The row of buttons at the bottom of the window. */
	public class ButtonPanel extends JPanel {

		private final JButton okButton = new JButton();

		ButtonPanel() {
			super(new FlowLayout(FlowLayout.RIGHT));
			JButton cancelButton = new JButton(mdGUI.getStr("cancel"));
			cancelButton.addActionListener(e -> OKButtonWindow.this.setVisible(false));
			add(cancelButton);
			add(okButton);
			OKButtonWindow.this.getRootPane().setDefaultButton(okButton);
		}

		/** The OK button runs this action and shows its name. */
		public void setOKAction(Action action) {
			okButton.setAction(action);
		}
	}
}
