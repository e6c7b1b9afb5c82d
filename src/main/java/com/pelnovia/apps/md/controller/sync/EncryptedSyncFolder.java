package com.pelnovia.apps.md.controller.sync;

import java.util.List;

import okio.BufferedSource;

/**
 * Wraps a sync folder so that files written through it are encrypted with the sync cipher and read back decrypted.
 * Unencrypted files (the public sync info) pass through as they are.
 */
public class EncryptedSyncFolder extends AbstractSyncFolder {
	private final AbstractSyncFolder folder;
	private final MDSyncCipher cipher;

	public EncryptedSyncFolder(AbstractSyncFolder folder, MDSyncCipher cipher) {
		this.folder = folder;
		this.cipher = cipher;
	}

	public String getSyncTypeID() {
		return folder.getSyncTypeID();
	}

	public boolean exists(String path) throws Exception {
		return folder.exists(path);
	}

	public void createParents() throws Exception {
		folder.createParents();
	}

	public List<String> listFiles(String path) throws Exception {
		return folder.listFiles(path);
	}

	public List<String> listSubfolders(String path) throws Exception {
		return folder.listSubfolders(path);
	}

	public BufferedSource readFile(String path) throws Exception {
		return cipher.decrypt(folder.readFile(path));
	}

	/** The data is closed. */
	public void writeFile(String path, BufferedSource data) throws Exception {
		try (BufferedSource in = data) {
			folder.writeFile(path, cipher.encrypt(in));
		}
	}

	public void writeUnencryptedFile(String path, BufferedSource data) throws Exception {
		folder.writeUnencryptedFile(path, data);
	}

	public void delete(String path) throws Exception {
		folder.delete(path);
	}
}
