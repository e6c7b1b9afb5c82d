package com.pelnovia.security;

/**
 * Tells whether a passphrase unlocks the data it is asked for.
 */
public interface SecretKeyVerifier {

	boolean verifySecretKey(String secretKey);
}
