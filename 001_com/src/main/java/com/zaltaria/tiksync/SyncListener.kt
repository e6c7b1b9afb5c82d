package com.zaltaria.tiksync

/**
 * Registered with [Syncer.addSyncListener].
 */
interface SyncListener
