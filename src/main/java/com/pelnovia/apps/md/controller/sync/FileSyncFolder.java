package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

/**
 * A sync folder that is a plain folder on disk, such as the one a file-sharing service keeps in step between
 * machines. Files are written as they are given.
 */
public class FileSyncFolder extends AbstractSyncFolder {
	private final File root;

	public FileSyncFolder(File root) {
		this.root = root;
	}

	public String getSyncTypeID() {
		return "folder";
	}

	public boolean exists(String path) {
		return new File(root, path).exists();
	}

	public void createParents() {
		root.mkdirs();
	}

	public List<String> listFiles(String folder) {
		return list(folder, false);
	}

	public List<String> listSubfolders(String folder) {
		return list(folder, true);
	}

	private List<String> list(String folder, boolean folders) {
		List<String> names = new ArrayList<String>();
		File[] files = new File(root, folder).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() == folders) {
					names.add(f.getName());
				}
			}
		}
		return names;
	}

	public BufferedSource readFile(String path) throws IOException {
		return Okio.buffer(Okio.source(new File(root, path)));
	}

	/**
	 * The file appears whole or not at all, so a device reading the folder meanwhile never sees part of it.
	 * The data is closed.
	 */
	public void writeFile(String path, BufferedSource data) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		try (BufferedSource in = data) {
			IOUtils.writeAtomically(in.readByteArray(), f);
		}
	}

	public void writeUnencryptedFile(String path, BufferedSource data) throws IOException {
		writeFile(path, data);
	}

	public void delete(String path) throws IOException {
		IOUtils.deleteFile(new File(root, path));
	}
}
