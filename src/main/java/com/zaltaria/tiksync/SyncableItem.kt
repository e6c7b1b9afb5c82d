package com.zaltaria.tiksync

/**
 * An item of a [SyncableDoc] that can write itself into a record.
 */
interface SyncableItem {
    /** milliseconds since the epoch of the record the item was last applied from */
    val syncTimestamp: Long
    /** the type in the record label "mod.<type>" */
    val syncItemType: String

    /** Fills the (cleared) record with the item's data, at least its "id". */
    fun itemWillSync(record: SyncRecord)
}
