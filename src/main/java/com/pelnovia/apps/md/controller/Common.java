package com.pelnovia.apps.md.controller;

import java.io.File;

/**
 * Folders the program keeps for itself under the user's home folder.
 */
public class Common {

	/** Where books are zipped before they are converted from the old format. */
	public static File getArchiveDirectory() {
		return new File(System.getProperty("user.home"), ".pelnovia/archive");
	}
}
