package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AccountBook;

import java.io.File;

/**
 * Where books are kept when the user names them instead of choosing a folder.
 */
public class AccountBookUtil {

	/** New and provisional books go here. */
	public static final File DEFAULT_FOLDER_CONTAINER = new File(System.getProperty("user.home"), ".pelnovia/books");

	/** The program's own book containers, searched in order by name. */
	public static final File[] INTERNAL_FOLDER_CONTAINERS = { DEFAULT_FOLDER_CONTAINER };

	/** True when the book's folder lies directly in one of the internal containers. */
	public static boolean isWithinInternalStorage(AccountBook book) {
		File parent = book.getRootFolder().getAbsoluteFile().getParentFile();
		for(File container : INTERNAL_FOLDER_CONTAINERS) {
			if(container.getAbsoluteFile().equals(parent)) {
				return true;
			}
		}
		return false;
	}
}
