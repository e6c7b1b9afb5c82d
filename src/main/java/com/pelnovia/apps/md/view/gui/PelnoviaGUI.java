package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;

/**
 * The GUI of one open book: its texts, the user's preferences, the undo manager and the main
 * window.
 */
public class PelnoviaGUI {

	private final MDResources resources = new MDResources();
	private final MDStrings strings = new MDStrings(resources);
	private final UserPreferences preferences = new UserPreferences();
	private final MDUndoManager undoManager = new MDUndoManager();
	private final AccountBook book;

	public PelnoviaGUI(AccountBook book) {
		this.book = book;
	}

	public AccountBook getBook() {
		return book;
	}

	public MDStrings strings() {
		return strings;
	}

	public String getStr(String key) {
		return resources.getString(key);
	}

	public MDResources getResources() {
		return resources;
	}

	public UserPreferences getPreferences() {
		return preferences;
	}

	public MDUndoManager getUndoManager() {
		return undoManager;
	}

	/** Shows the main window; closing it stops syncing, saves the local settings and ends the program. */
	public void showMainWindow() {
		new MainWindow(this).setVisible(true);
	}
}
