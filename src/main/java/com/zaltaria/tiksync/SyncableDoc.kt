package com.zaltaria.tiksync

import java.util.concurrent.locks.Lock

/**
 * The document a [Syncer] keeps: it applies the records the syncer hands it to its in-memory data and is told about
 * each stage of a sync pass.
 */
interface SyncableDoc {
    /** The same storage every time; it is also expected to be a [SyncFolder]. */
    val localStorage: SyncStorage
    var isFinishedInitialLoad: Boolean
    val isSyncMaster: Boolean
    val syncLockObject: Lock
    val shouldDownloadAllAttachments: Boolean
    /** id -> item index that the syncer keeps up to date as records are applied */
    val allSyncableItems: MutableMap<String, SyncableItem>

    fun allItems(): Iterable<SyncableItem>
    fun itemForID(id: String?): SyncableItem?
    @Throws(Exception::class)
    fun handleNewItem(txn: SyncRecord): SyncableItem?
    @Throws(Exception::class)
    fun handleItemUpdated(item: SyncableItem, txn: SyncRecord)
    @Throws(Exception::class)
    fun handleItemRemoved(itemID: String)
    @Throws(Exception::class)
    fun resetLocalData()
    /** Uploaded unencrypted as the sync folder's info file. */
    fun getPublicSyncInfo(): SyncRecord

    fun willApplyUpdates()
    fun didApplyUpdates()
    fun syncingBegan()
    fun syncingFinished(success: Boolean, errorMessage: String?)
    fun syncingStopping()
    fun notifyDataReplaced()
    fun notifyDataUpdated()
}
