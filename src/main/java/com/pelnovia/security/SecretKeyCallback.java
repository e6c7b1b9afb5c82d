package com.pelnovia.security;

/**
 * Asks the user for the passphrase of some encrypted data.
 */
public interface SecretKeyCallback {

	/** The verifier the callback may use to test an entry before returning it. */
	void setVerifier(SecretKeyVerifier verifier);

	/** Returns the passphrase for the named data (hint may be null), or null when the user cancels. */
	String getPassphrase(String dataName, String hint);
}
