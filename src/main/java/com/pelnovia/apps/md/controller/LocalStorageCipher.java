package com.pelnovia.apps.md.controller;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of a book's files with its main key, and wrapping of the main key with a key
 * derived from a passphrase. Files are AES/CBC with an IV derived from the key, so they carry no
 * header. Wrapped keys are AES/GCM with a random IV in front, so a wrong passphrase always fails
 * the authentication tag.
 */
public class LocalStorageCipher {

	public enum MDCipherLevel {
		GOOD(256);

		final int keyBits;

		MDCipherLevel(int keyBits) {
			this.keyBits = keyBits;
		}
	}

	private static final String FILE_TRANSFORM = "AES/CBC/PKCS5Padding";
	private static final String WRAP_TRANSFORM = "AES/GCM/NoPadding";
	private static final byte[] PASSWORD_SALT = "pelnovia.passphrase.salt".getBytes();
	private static final int PASSWORD_ITERATIONS = 20000;
	private static final int GCM_IV_LENGTH = 12;

	private final SecretKey key;
	private final IvParameterSpec fileIV;

	public LocalStorageCipher(SecretKey key, MDCipherLevel level) throws Exception {
		this.key = key;
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getEncoded());
		this.fileIV = new IvParameterSpec(Arrays.copyOf(digest, 16));
		getEncryptCipher(); // fails here when the key is unusable
	}

	public static SecretKey generateNewMainKey(MDCipherLevel level) throws Exception {
		KeyGenerator gen = KeyGenerator.getInstance("AES");
		gen.init(level.keyBits, new SecureRandom());
		return gen.generateKey();
	}

	public static SecretKey keyFromPassword(char[] password, MDCipherLevel level) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] raw = factory.generateSecret(new PBEKeySpec(password, PASSWORD_SALT, PASSWORD_ITERATIONS, level.keyBits)).getEncoded();
		return new SecretKeySpec(raw, "AES");
	}

	/** Unwraps a main key wrapped by encryptBytes with the key from this password; throws when the password is wrong. */
	public static SecretKey encryptionKeyFromBytesAndPassword(byte[] encryptedKeyBytes, char[] password, MDCipherLevel level) throws Exception {
		SecretKey metaKey = keyFromPassword(password, level);
		Cipher c = Cipher.getInstance(WRAP_TRANSFORM);
		c.init(Cipher.DECRYPT_MODE, metaKey, new GCMParameterSpec(128, encryptedKeyBytes, 0, GCM_IV_LENGTH));
		byte[] raw = c.doFinal(encryptedKeyBytes, GCM_IV_LENGTH, encryptedKeyBytes.length - GCM_IV_LENGTH);
		return new SecretKeySpec(raw, "AES");
	}

	/** Encrypts a small block (a wrapped key): a random IV followed by the authenticated ciphertext. */
	public byte[] encryptBytes(byte[] plain) throws Exception {
		byte[] iv = new byte[GCM_IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance(WRAP_TRANSFORM);
		c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] encrypted = c.doFinal(plain);
		return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
	}

	public Cipher createDecryptCipher() throws Exception {
		Cipher c = Cipher.getInstance(FILE_TRANSFORM);
		c.init(Cipher.DECRYPT_MODE, key, fileIV);
		return c;
	}

	/** A new cipher on each call: each one feeds a single stream. */
	public Cipher getEncryptCipher() throws Exception {
		Cipher c = Cipher.getInstance(FILE_TRANSFORM);
		c.init(Cipher.ENCRYPT_MODE, key, fileIV);
		return c;
	}

	/** Closing the returned stream writes the final block and closes out. */
	public OutputStream getEncryptStream(OutputStream out) throws Exception {
		return new CipherOutputStream(out, getEncryptCipher());
	}
}
