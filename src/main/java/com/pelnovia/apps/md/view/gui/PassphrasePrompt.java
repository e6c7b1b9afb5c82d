/*
 * Asks for a passphrase in a dialog, showing the hint on an extra line when there is one, and
 * checks each entry with the verifier. A refused entry brings an error message, then the same
 * dialog with an emptied field. setVerifier must be called before getPassphrase, since the
 * verifier is used on every OK.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks for a book's passphrase in a dialog showing the hint, again while the verifier refuses the
 * entry; cancelling answers null.
 */
public class PassphrasePrompt implements SecretKeyCallback {

	private final PelnoviaGUI mdGUI;
	private SecretKeyVerifier verifier;

	public PassphrasePrompt(PelnoviaGUI mdGUI) {
		this.mdGUI = mdGUI;
	}

	public void setVerifier(SecretKeyVerifier verifier) {
		this.verifier = verifier;
	}

	public String getPassphrase(String dataName, String hint) {
		JPasswordField field = new JPasswordField(20);
		String prompt = mdGUI.getStr("passphrase_prompt").replace("{data_name}", dataName);
		Object[] message = hint == null ? new Object[] {prompt, field} : new Object[] {prompt, field, mdGUI.getStr("passphrase_hint") + " " + hint};
		String title = mdGUI.getStr("passphrase_title");
		// The loop runs only while the user presses OK; Cancel or closing the dialog leaves it,
		// and null is returned.
		while (JOptionPane.showConfirmDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			String passphrase = new String(field.getPassword());
			if (verifier.verifySecretKey(passphrase)) {
				return passphrase;
			}
			JOptionPane.showMessageDialog(null, mdGUI.getStr("passphrase_wrong"), title, JOptionPane.ERROR_MESSAGE);
			// The same field is shown again, so it is cleared and the refused text does not stay
			// in it.
			field.setText("");
		}
		return null;
	}
}
