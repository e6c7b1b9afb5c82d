package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncFolder;
import com.zaltaria.tiksync.SyncStorage;

import okio.BufferedSource;

/**
 * The book's local file store and settings: the syncer logs into it (SyncStorage) and reads
 * attachments from it (SyncFolder). Subclasses decide where and how files are kept.
 */
public abstract class LocalStorage extends LocalSettings implements SyncStorage, SyncFolder {

	/** Encryption hook for single blocks of data; a store that encrypts its files returns them as they are. */
	public abstract byte[] encryptBytes(byte[] bytesToEncrypt);

	/** Reads a stored file without decrypting it. */
	public abstract BufferedSource readUnencrypted(String filename) throws Exception;

}
