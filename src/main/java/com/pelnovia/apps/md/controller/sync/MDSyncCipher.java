package com.pelnovia.apps.md.controller.sync;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;
import okio.BufferedSource;
import okio.CipherSource;
import okio.Okio;

/**
 * AES encryption of sync folder files with a key derived from the sync password. The salt is fixed, so every
 * device with the same password derives the same key. An encrypted file is a random 16-byte IV followed by the
 * AES/CBC/PKCS5Padding encryption of the data.
 */
public class MDSyncCipher {
	private static final byte[] SALT = "tiksync folder key".getBytes(StandardCharsets.UTF_8);
	private static final SecureRandom RANDOM = new SecureRandom();
	private final SecretKey key;

	private MDSyncCipher(SecretKey key) {
		this.key = key;
	}

	/** No password (null) is the empty one. */
	public static MDSyncCipher getSyncCipher(String syncPassword) throws GeneralSecurityException {
		char[] password = (syncPassword == null ? "" : syncPassword).toCharArray();
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] keyBytes = factory.generateSecret(new PBEKeySpec(password, SALT, 20000, 128)).getEncoded();
		return new MDSyncCipher(new SecretKeySpec(keyBytes, "AES"));
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, new IvParameterSpec(iv));
		return cipher;
	}

	public Buffer encrypt(BufferedSource plain) throws GeneralSecurityException, IOException {
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		Buffer out = new Buffer().write(iv);
		out.writeAll(new CipherSource(plain, cipher(Cipher.ENCRYPT_MODE, iv)));
		return out;
	}

	/** A wrong password shows as a BadPaddingException (or garbage) when reading. */
	public BufferedSource decrypt(BufferedSource encrypted) throws GeneralSecurityException, IOException {
		byte[] iv = encrypted.readByteArray(16);
		return Okio.buffer(new CipherSource(encrypted, cipher(Cipher.DECRYPT_MODE, iv)));
	}
}
