package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;

/**
 * What a file is being opened for: the book it is read into and the callback that asks the
 * user for passphrases.
 */
public class FileOpeningContext implements SecretKeyCallback {

	private final AccountBookWrapper wrapper;
	private final SecretKeyCallback callback;

	public FileOpeningContext(AccountBookWrapper wrapper, SecretKeyCallback callback) {
		this.wrapper = wrapper;
		this.callback = callback;
	}

	public AccountBookWrapper getWrapper() {
		return wrapper;
	}

	public void setVerifier(SecretKeyVerifier verifier) {
		callback.setVerifier(verifier);
	}

	public String getPassphrase(String dataName, String hint) {
		return callback.getPassphrase(dataName, hint);
	}
}
