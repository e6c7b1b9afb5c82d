package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.controller.AccountBookWrapper;

import java.util.List;

import okio.BufferedSource;

/**
 * Post-sync processing: carries over what only the secondary sync folder (the one readable with the older, migrated
 * sync password) holds, so that the next pull applies it.
 */
public class DocumentFolderSyncer {
	private static final String TXN_FOLDER = "v3";

	public DocumentFolderSyncer(AccountBookWrapper wrapper) {
	}

	/**
	 * Files under the secondary folder's v3/ that the primary lacks are read through the secondary's cipher and
	 * written through the primary's. Without a secondary folder there is nothing to carry.
	 */
	public void performSyncing(AbstractSyncFolder folder, AbstractSyncFolder secondaryFolder) {
		if (secondaryFolder == null) {
			return;
		}
		try {
			if (!secondaryFolder.exists(TXN_FOLDER)) {
				return;
			}
			List<String> files = secondaryFolder.listFiles(TXN_FOLDER);
			for (String name : files) {
				String path = TXN_FOLDER + "/" + name;
				if (folder.exists(path)) {
					continue;
				}
				try (BufferedSource in = secondaryFolder.readFile(path)) {
					folder.writeFile(path, in);
				} catch (Exception e) {
					System.err.println("unable to carry " + path + " over from the secondary sync folder: " + e);
				}
			}
		} catch (Exception e) {
			System.err.println("error reading the secondary sync folder: " + e);
		}
	}
}
