package com.zaltaria.tiksync

/**
 * Hooks the owner of a [Syncer] gives it.
 */
interface SyncDelegate {
    /** Only false makes the syncer delete the processed incoming txn files. */
    fun shouldKeepTxnFiles(): Boolean
    /** Runs after every sync pass, failed ones included. */
    fun performPostSyncProcessing(localStorage: SyncStorage, syncFolder: SyncFolder)
    fun syncStatusChanged(status: SyncStatus)
}
