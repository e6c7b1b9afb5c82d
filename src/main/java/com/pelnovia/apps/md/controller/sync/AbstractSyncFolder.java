package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.tiksync.SyncFolder;

/**
 * A folder that books sync through. Subclasses say what kind it is: "none" means syncing is off.
 */
public abstract class AbstractSyncFolder implements SyncFolder {

	public abstract String getSyncTypeID();

}
