package com.zaltaria.tiksync

/**
 * What a [Syncer] is doing; progress out of total where that applies. Equal when the fields are equal.
 */
data class SyncStatus(val code: StatusCode = StatusCode.STOPPED, val message: String? = null, val progress: Int = 0, val total: Int = 0) {
    enum class StatusCode {
        STOPPED, PAUSED, SYNCING, CHECKING_SYNC_STATE, RESETTING_SYNC_FOLDER, RESETTING_LOCAL_FOLDER,
        PULLING_CHANGES, PUSHING_CHANGES, OK
    }
}
