package com.zaltaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File and stream helpers.
 */
public class IOUtils {

	/** Writes the string as UTF-8; see writeAtomically(byte[], File). */
	public static void writeAtomically(String content, File target) throws IOException {
		writeAtomically(content.getBytes(StandardCharsets.UTF_8), target);
	}

	/**
	 * Writes a temporary file beside target and moves it over target, so readers see either the old file or the
	 * complete new one.
	 */
	public static void writeAtomically(byte[] content, File target) throws IOException {
		File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
		Files.write(tmp.toPath(), content);
		try {
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Copies everything from in to out; neither stream is closed. */
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		long n = in.transferTo(out);
		out.flush();
		return n;
	}

	public static void copyFile(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes a file, or a folder with everything in it. */
	public static void deleteFile(File f) throws IOException {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		Files.deleteIfExists(f.toPath());
	}

	/** Deletes a folder with everything in it; returns false if that failed. */
	public static boolean deleteFolder(File folder) {
		try {
			deleteFile(folder);
			return true;
		} catch (IOException e) {
			System.err.println("unable to delete folder " + folder + ": " + e);
			return false;
		}
	}

	/** folder/base+extension, or the first of folder/base-1+extension, base-2... that does not exist */
	public static File getUnusedFileNameWithBaseAndExtension(File folder, String base, String extension) {
		File f = new File(folder, base + extension);
		for (int i = 1; f.exists(); i++) {
			f = new File(folder, base + "-" + i + extension);
		}
		return f;
	}

	/** Adds the files under folder that the filter accepts, named by their paths relative to folder. */
	public static void zipRecursively(ZipOutputStream zout, File folder, FilenameFilter filter) throws IOException {
		zipRecursively(zout, folder, "", filter);
	}

	private static void zipRecursively(ZipOutputStream zout, File folder, String prefix, FilenameFilter filter) throws IOException {
		String[] names = folder.list(filter);
		if (names == null) {
			return;
		}
		for (String name : names) {
			File f = new File(folder, name);
			if (f.isDirectory()) {
				zipRecursively(zout, f, prefix + name + "/", filter);
				continue;
			}
			ZipEntry entry = new ZipEntry(prefix + name);
			entry.setTime(f.lastModified());
			zout.putNextEntry(entry);
			try (InputStream in = new FileInputStream(f)) {
				copyStream(in, zout);
			}
			zout.closeEntry();
		}
	}
}
