package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.controller.sync.FileSyncFolder;
import com.pelnovia.apps.md.view.gui.PassphrasePrompt;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * The program.
 */
public class Main {

	public static boolean DEBUG = false;

	/** The running program; null when the classes are used without it (tests). */
	public static Main mainObj = null;

	private final BackgroundThread backgroundThread = new BackgroundThread();

	/**
	 * Main BOOKDIR [--sync-folder DIR [--sync-password PW] [--secondary]]: opens the book in BOOKDIR
	 * (a new one when the folder holds none), asking for its passphrase if it has one, commits the
	 * due reminders, syncs through the folder DIR when given and shows the main window. With
	 * --secondary the book takes the folder's data the first time.
	 */
	public static void main(String[] args) throws Exception {
		File bookFolder = null;
		File syncFolder = null;
		String syncPassword = null;
		boolean secondary = false;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--sync-folder": syncFolder = new File(args[++i]); break;
				case "--sync-password": syncPassword = args[++i]; break;
				case "--secondary": secondary = true; break;
				default: bookFolder = new File(args[i]);
			}
		}
		if (bookFolder == null) {
			System.err.println("usage: Main BOOKDIR [--sync-folder DIR [--sync-password PW] [--secondary]]");
			System.exit(2);
		}
		mainObj = new Main();
		AccountBookWrapper wrapper = AccountBookWrapper.wrapperForFolder(bookFolder);
		if (wrapper == null) {
			wrapper = AccountBookWrapper.createWrapperForNewFolder(bookFolder);
		}
		PelnoviaGUI gui = new PelnoviaGUI(wrapper.getBook());
		PassphrasePrompt prompt = new PassphrasePrompt(gui);
		if (!wrapper.loadLocalStorage(prompt)) {
			System.exit(0);
		}
		if (!wrapper.loadDataModel(prompt)) {
			System.err.println("unable to load the book in " + bookFolder);
			System.exit(1);
		}
		wrapper.getBook().getReminderSet().autoCommitReminders();
		if (syncFolder != null) {
			startSyncing(wrapper, syncFolder, syncPassword, secondary);
		}
		SwingUtilities.invokeLater(gui::showMainWindow);
	}

	/**
	 * Syncs the book through the folder, with the sync password when one is given. A secondary
	 * takes the folder's data the first time and does not push its own sync info.
	 */
	static void startSyncing(AccountBookWrapper wrapper, File syncFolder, String syncPassword, boolean secondary) throws Exception {
		if (syncPassword != null) {
			wrapper.setSyncEncryptionPassword(syncPassword);
		}
		if (secondary && wrapper.isMasterSyncNode()) {
			wrapper.setIsMasterSyncNode(false);
			wrapper.setNeedsResetFromSyncFolder();
			wrapper.getBook().getSyncer().initializeAsNewSecondary();
		}
		wrapper.getBook().getLocalStorage().save();
		wrapper.setSyncFolder(new FileSyncFolder(syncFolder));
	}

	public BackgroundThread getBackgroundThread() {
		return backgroundThread;
	}

	/** Runs tasks one after another on a background thread, which ends when idle. */
	public static class BackgroundThread {
		private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

		BackgroundThread() {
			executor.allowCoreThreadTimeOut(true);
		}

		public void runOnBackgroundThread(Runnable r) {
			executor.execute(r);
		}
	}
}
