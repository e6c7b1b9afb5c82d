package com.zaltaria.tiksync

/**
 * Registered with [Syncer.addSyncListener]; told of each change of the sync status.
 */
interface SyncListener {
    fun syncStatusChanged(status: SyncStatus)
}
