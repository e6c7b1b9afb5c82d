/*
 * Keeps a SyncableDoc's items in step with a remote SyncFolder by exchanging files of SyncRecord
 * transactions. Local edits enter through addTxn or addTxns, which stamp each record, append it to
 * a temporary log under tiksync/out and apply it in memory. syncTxnLogToStorage closes and renames
 * that log, and pushOutgoingTxns joins the finished logs into one randomly named .mdtxn upload in
 * the v3 folder. A background SyncThread repeats a pass up to every 30 seconds: optional remote or
 * local reset, push, pull of remote files not yet seen, a fresh trunk snapshot when anything was
 * applied, then attachments. processedTxnFiles remembers which file names were applied, and
 * applyTxn settles conflicts by comparing per-item timestamps, including remembered deletion
 * times.
 */
package com.zaltaria.tiksync

import com.zaltaria.util.DateUtil
import com.zaltaria.util.IOUtils
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import javax.crypto.BadPaddingException

import kotlin.concurrent.withLock

import okio.BufferedSink
import okio.BufferedSource

/**
 * Syncs a [SyncableDoc] with a [SyncFolder]: local transactions are logged to storage, pushed to the sync folder,
 * and remote transactions are pulled and applied on a background thread.
 */
class Syncer(val syncedDocument: SyncableDoc) {

    // ------------------------------------------------------------------------
    // I. State
    // ------------------------------------------------------------------------
    private var syncFolder: SyncFolder? = null
    /**
     * Optional hooks for the host. When set, they are asked whether to keep ingested txn files,
     * are told every status change, and run post-sync processing after each pass.
     */
    private var syncCallback: SyncDelegate? = null

    /**
     * Captured once at construction. Every logged, pulled, archived or trunk file this class
     * touches is read and written through it.
     */
    private val storage: SyncStorage = syncedDocument.localStorage

    // -- syncing / outgoing state --
    var status: SyncStatus? = SyncStatus()
        private set
    /**
     * Plain list. notifySyncStatusUpdate iterates over a copy, so a listener that adds or removes
     * listeners from inside its callback does not change the loop already in progress.
     */
    private val syncListeners = ArrayList<SyncListener>()
    private val docLock = ReentrantLock() // guards applying transactions to the document
    private val docCondition  = docLock.newCondition()
    private val syncThreadLock = ReentrantLock() // lets the sync thread wait up to 30 seconds between sync passes
    /**
     * goneAway, stopSyncing and interruptSyncThread signal this condition to cut the sync thread's
     * 30 second wait short.
     */
    private val syncThreadCondition = syncThreadLock.newCondition()
    /**
     * ReentrantLock, so callers that already hold it can call methods that lock it again without
     * deadlocking. Examples are saveNewTrunkFile calling syncTxnLogToStorage and stopSyncing
     * calling pushOutgoingTxns. The outgoing log fields below are only assigned while it is held.
     */
    private val pushLock = ReentrantLock() // guards the outgoing txn log and pushes
    private val pushCondition = pushLock.newCondition()
    private val pauseLock = ReentrantLock() // used exclusively to pause/unpause the sync background thread
    private val pauseCondition = pauseLock.newCondition()
    /**
     * Loop flag for SyncThread, checked at the top of the loop and between the main steps of a
     * pass. goneAway and stopSyncing clear it, and setSyncFolder and runInBackground set it back
     * to true. waitForRemoteData and resetSyncingAndWaitForRemoteData stop polling once it is
     * false.
     */
    private var keepSyncing = true
    /**
     * True only inside the body of a sync pass. It is cleared on the success path just before
     * syncingFinished(true) and in the error handler.
     */
    var isSyncing = false
        private set
    /**
     * The open sink of the current local log, or null when no log is open. outgoingTxnFileStream
     * opens it lazily and syncTxnLogToStorage closes it. Both this field and the path below are
     * null together or non-null together.
     */
    private var outgoingTxnFile: BufferedSink? = null
    private var outgoingTxnFilePath: String? = null
    /**
     * Maps item ID to the timestamp of the delete that removed it. Because the item is gone from
     * the document, applyTxn uses this to reject older updates for a deleted ID. For example, with
     * a delete at 500, a later-arriving update stamped 400 is skipped. It is held in memory only
     * and starts empty for each Syncer.
     */
    private val deletedItems = HashMap<String, Long>()

    // -- tracking incoming state --
    private val processedTxnFiles = StreamTable() // filename -> timestamp we processed it
    /**
     * The current background thread, or null before the first runInBackground call. A finished
     * thread stays here until runInBackground replaces it.
     */
    private var syncThread: Syncer.SyncThread? = null
    /**
     * Set by pauseThread and cleared by resumeThread under pauseLock. The sync thread reads it
     * only at the top of each loop, so a pass already running finishes first.
     */
    var isPausing = false
        private set

    /**
     * Names new local log files: a timestamp, an underscore, then milliseconds. init sets it to
     * GMT, so the names do not depend on the device's time zone.
     */
    private val logFileDateFormat = SimpleDateFormat("yyyyMMddHHmmss_SSS")

    /**
     * Builds the suffix of uploaded trunk names as one unbroken run of digits. No time zone is set
     * on it, so it formats in the JVM's default time zone.
     */
    private val trunkFileSuffixDateFormat: DateFormat = SimpleDateFormat("yyyyMMddHHmmssSSS")

    // -- filters --
    // local txn files that have been closed and renamed
    private val txnFilenameFilter: FilenameFilter = object : FilenameFilter {
        override fun accepts(filename: String?): Boolean {
            return filename != null && filename.endsWith(".$TXN_FILE_EXTENSION")
        }
    }
    // txn files in the sync folder
    private val strictTxnFileFilter: FilenameFilter = object : FilenameFilter {
        override fun accepts(filename: String?): Boolean {
            return filename != null && filename.endsWith(".$OUTGOING_TXN_FILE_EXTENSION")
        }
    }

    /**
     * True only when a thread object exists, the loop flag is still set, and the thread has not
     * ended.
     */
    val isRunningInBackground: Boolean get() = syncThread != null && keepSyncing && syncThread!!.isAlive

    /**
     * Restores the processed-file table saved by an earlier saveNewTrunkFile. Any read error is
     * printed and construction carries on with whatever the table holds. Files missing from it are
     * applied again later, and applyTxn's timestamp checks decide the outcome.
     */
    init {
        logFileDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        var processedIn: BufferedSource? = null
        try {
            if (storage.exists(PROCESSED_TXN_FILES_FILENAME)) {
                processedIn = storage.openFileForReading(PROCESSED_TXN_FILES_FILENAME)
            }
            if (processedIn != null) {
                processedTxnFiles.readFrom(processedIn)
            }
        } catch (e: Exception) {
            System.err.println("Error reading processed transaction file state")
        } finally {
            // Closing errors are swallowed so that a failed close cannot hide the state that was
            // already read.
            try { processedIn?.close() } catch (e: IOException) { }
        }
    }

    fun setCallback(callback: SyncDelegate) {
        this.syncCallback = callback
    }

    /**
     * Re-enables the loop flag, so a loop that was stopped can start again through runInBackground
     * once a folder is supplied.
     */
    fun setSyncFolder(syncFolder: SyncFolder) {
        this.syncFolder = syncFolder
        keepSyncing = true
    }

    // -------------------------------------------------------------------------
    // II. Document Management
    // -------------------------------------------------------------------------
    /**
     * This method initializes the document by loading all the synced items, unless a pull resync is pending.
     * If loading applied anything that needs cleanup, a new trunk file is saved.
     */
    @Throws(Exception::class)
    fun doInitialLoad() {
        // While a pull resync is pending, the local data is about to be wiped and rebuilt by the
        // sync thread, so nothing is loaded here. saveNewTrunkFile(false) runs only when loading
        // returned true, and it keeps all txn files.
        if (!storage.exists(FORCE_PULL_RESYNC_FILE)) {
            if (loadAllSyncedItems()) {
                saveNewTrunkFile(false)
            }
        }
    }

    /**
     * Rebuilds the in-memory items from local storage in a fixed order: the trunk snapshot first,
     * then local outgoing .txn logs, then downloaded incoming files. Files already in
     * processedTxnFiles are skipped and each file read here is added to it. The result is the OR
     * of every applyTxnsFromStream result. isFinishedInitialLoad is false for the whole load and
     * set back to true in the finally block, even when a load throws.
     */
    @Throws(Exception::class)
    internal fun loadAllSyncedItems(): Boolean {
        syncedDocument.isFinishedInitialLoad = false
        var needsCleanup = false
        try {

            // -- trunk file --
            val startTime = System.currentTimeMillis()
            if (storage.exists(TRUNK_FILE_NAME)) {
                System.err.println("reading trunk data " + TRUNK_FILE_NAME)
                // The trunk is applied with allNewTxns=true, so applyTxn skips looking up existing
                // items. Each trunk record is treated as new, subject to timestamp and deletion
                // checks.
                needsCleanup = applyTxnsFromStream(TRUNK_FILE_NAME, true) || needsCleanup
            }
            System.err.println("trunk data loaded (" + (System.currentTimeMillis() - startTime) / 1000.0f + " seconds), checking for incremental updates")

            // -- un-synced txn files --
            run {
                System.err.println("loading un-synced txn files...")
                // Local logs that have not been pushed yet carry edits missing from the trunk, so
                // they are re-applied on load. ".txn-tmp" files are skipped by the filter.
                for (filename in storage.listFiles(OUTGOING_PATH)) {
                    if (txnFilenameFilter.accepts(filename)) {
                        if (!processedTxnFiles.containsKey(filename)) {
                            try {
                                System.err.println(" reading txn file $filename")
                                needsCleanup = applyTxnsFromStream(OUTGOING_PATH + '/' + filename, false) || needsCleanup
                                processedTxnFiles.put(filename, System.currentTimeMillis())
                            } catch (t: Exception) {
                                // A decryption padding failure is taken as a damaged file. It is
                                // marked processed so it is not retried, while the records read
                                // before the failure stay applied. Any other error leaves the file
                                // unmarked, so the next load tries it again.
                                if (isBadPaddingError(t)) {
                                    processedTxnFiles.put(filename, System.currentTimeMillis())
                                    System.err.println("warning: outgoing txn file '" + filename + "' may have been corrupted. Skipping the remainder, but it may be best to delete it.")
                                    t.printStackTrace()
                                } else {
                                    System.err.println("error loading txn file $OUTGOING_PATH/$filename; continuing. error: $t")
                                }
                            } catch (ioe: IOException) {
                                if (ioe.cause is BadPaddingException) {
                                    processedTxnFiles.put(filename, System.currentTimeMillis())
                                    // we can ignore it for the same reasons as above
                                } else {
                                    throw ioe
                                }
                            } catch (e: Exception) {
                                System.err.println("error loading txn file $OUTGOING_PATH/$filename; continuing. error: $e")
                            }
                        }
                    }
                }
            }

            // -- synced txn files --
            run {
                System.err.println("loading synced txn files...")
                for (filename in storage.listFiles(INCOMING_PATH)) {
                    // Incoming files are accepted by name: the exact name "txns.out", names ending
                    // in ".txns", ".txn" or ".mdtxn", or names starting with "._".
                    if (filename == "txns.out"
                            || filename.endsWith(".txns")
                            || filename.endsWith(".txn")
                            || filename.endsWith(".mdtxn")
                            || filename.startsWith("._")) {
                        if (!processedTxnFiles.containsKey(filename)) {
                            try {
                                System.err.println(" reading txn file $filename")
                                needsCleanup = applyTxnsFromStream(INCOMING_PATH + '/' + filename, false) || needsCleanup
                                processedTxnFiles.put(filename, System.currentTimeMillis())
                            } catch (e: Exception) {
                                // The same handling as for outgoing files. Padding failures mark
                                // the file processed, and other errors leave it to be retried.
                                if (isBadPaddingError(e)) {
                                    processedTxnFiles.put(filename, System.currentTimeMillis())
                                    System.err.println("warning: incoming txn file '" + filename + "' may have been corrupted. Skipping the remainder, but it may be best to delete it.")
                                    e.printStackTrace()
                                } else {
                                    System.err.println("error loading txn file $INCOMING_PATH/$filename; continuing. error: $e")
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            syncedDocument.isFinishedInitialLoad = true
        }
        return needsCleanup
    }

    /**
     * Walks the cause chain from the given throwable outward and returns true at the first link
     * that is a BadPaddingException or whose class name ends in "BadPaddingException". For
     * example, an IOException wrapping one is reported as true. A null argument returns false.
     */
    private fun isBadPaddingError(t: Throwable?): Boolean {
        var t = t
        while (t != null) {
            if (t is BadPaddingException) {
                return true
            }
            val name = t.javaClass.name
            if (name.endsWith("BadPaddingException")) {
                return true
            }
            t = t.cause
        }
        return false
    }

    /**
     * Clears the document and reloads from local files. processedTxnFiles is not cleared, so only
     * the trunk and files not yet recorded are applied again.
     */
    @Throws(Exception::class)
    fun replaceLocalDataWithSynced() {
        syncedDocument.resetLocalData()
        loadAllSyncedItems()
    }

    /**
     * This forces a save of the entire current document to file by writing a fresh trunk file. It does need to do a
     * full iteration of the data.
     *
     * @param resetSyncState When `true` this indicates that other devices are going to have to re-sync all the data
     * from this Trunk file. In this case, we purge the outgoing and incoming txn files.
     */
    @Throws(Exception::class)
    fun saveNewTrunkFile(resetSyncState: Boolean) {

        // 0. housekeeping
        var startTime: Long = 0
        if (DEBUG) {
            startTime = System.currentTimeMillis()
        }


        // 1. write processed txn instance state
        val bout = ByteArrayOutputStream()
        // The processed-file table is snapshotted into memory before the lock is taken and written
        // out in step 6. Entries added after this line are not part of the saved copy.
        processedTxnFiles.writeTo(bout)

        // Holding pushLock keeps addTxn and addTxns from writing new records while the snapshot is
        // taken and the old files are purged.
        pushLock.withLock {

            // 2. store all the pending data
            val txnOutFiles = storage.listFiles(OUTGOING_PATH)
            // Both listings are taken before the log flush, so the log renamed on the next line is
            // not among the files that may be purged.
            val txnInFiles = storage.listFiles(INCOMING_PATH)
            // Closes the open log so every record written so far is on disk as a .txn file before
            // the snapshot.
            syncTxnLogToStorage()

            // 3. write all the items to a temp file
            val wout = storage.openFileForWriting(TRUNK_SAVE_FILE_NAME)
            try {
                // One SyncRecord is reused and cleared for each item. The item fills it in, and
                // the label "mod.<syncItemType>" is then set before the record is written.
                val info = SyncRecord()
                for (item in syncedDocument.allItems()) {
                    info.clear()
                    item.itemWillSync(info)
                    val itemType = item.syncItemType;
                    info.label = "mod.$itemType"
                    info.writeSet(wout)
                }
            } finally {
                wout.close()
            }
            if (DEBUG) {
                System.err.println("DATA: finished writing in " + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds")
            }
            if (DEBUG) {
                startTime = System.currentTimeMillis()
            }

            // 4. rename
            syncedDocument.localStorage.moveFile(TRUNK_SAVE_FILE_NAME, TRUNK_FILE_NAME)

            // 5. purge old txn files
            if (resetSyncState) {
                // delete all previous changes (because other devices will have to re-sync from this new Trunk Data)
                for (outFilePath in txnOutFiles) {
                    // Only ".mdtxn" entries are purged. Unpushed ".txn" logs in the outgoing
                    // folder are kept.
                    if (!outFilePath.endsWith(".mdtxn")) { continue }

                    try {
                        storage.delete(OUTGOING_PATH + '/' + outFilePath)
                    } catch (e: Exception) {
                        System.err.println("error deleting outgoing transaction files (" + e + "). It's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU")
                    }

                }
                // The incoming purge has the same rule. A failed delete is only logged, and
                // timestamp checks in applyTxn decide what the leftover files do later.
                for (inFilePath in txnInFiles) {
                    if (!inFilePath.endsWith(".mdtxn")) { continue }
                    try {
                        storage.delete(INCOMING_PATH + '/' + inFilePath)
                    } catch (e: Exception) {
                        System.err.println("error deleting incoming transaction file (" + inFilePath + "): " + e + "\nIt's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU")
                    }

                }
            }
        }
        if (DEBUG) {
            System.err.println("DATA: renaming/pushing from temp file took an additional " + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds")
        }

        // 6. write processed txn instance state
        try {
            // Failure is only reported. Files missing from the saved table get applied again on a
            // later load.
            storage.writeToFileAtomically(bout.toByteArray(), PROCESSED_TXN_FILES_FILENAME)
        } catch (e: Exception) {
            System.err.println("Error saving processed transaction log state")
            // ignore, we'll end up re-applying some of the same changes
        }

    }

    /**
     * Converts the timestamp with DateUtil and drops its last two decimal digits by integer
     * division. Dates that share all the other digits therefore get the same period name and end
     * up in one archive.
     */
    private fun periodNameForDate(fileTimestamp: Long): String {
        var date = DateUtil.convertLongDateToInt(fileTimestamp)
        date /= 100
        return date.toString()
    }


    /**
     * Marks this device as a secondary, so that the sync info is not pushed on the next sync unless it is missing
     * from the sync folder.
     */
    @Throws(Exception::class)
    fun initializeAsNewSecondary() {
        // The empty marker file tells the sync thread that the public sync info has been pushed.
        // After this call, info is pushed only when the remote key-test or info file is missing.
        storage.writeToFileAtomically(ByteArray(0), DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)
    }

    private inner class CompressionStats {
        internal var filesArchived: Long = 0
        internal var bytesArchived: Long = 0
        internal var bytesInArchives: Long = 0

        override fun toString(): String {
            return "" + filesArchived + " files archived " + bytesArchived + " -> " + bytesInArchives + " bytes (" + (bytesArchived - bytesInArchives) + " saved)"
        }

    }

    /**
     * Groups old incoming txn files by period and zips each group into an archive. The outgoing
     * folder is included only when no sync folder is set.
     */
    fun compressLocalStorage() {
        val filesToArchiveByPeriod = HashMap<String, MutableList<String>>()
        var archiveDate: Int

        // archive everything from before the previous month
        archiveDate = DateUtil.firstDayInMonth(DateUtil.getStrippedDateInt())
        // The cut-off starts at the first day of the current month, and the two incrementDate
        // calls move it back. Files dated on or before the result are archived.
        archiveDate = DateUtil.incrementDate(archiveDate, 0, -1, 0)
        archiveDate = DateUtil.incrementDate(archiveDate, 0, 0, -1)
        // pushLock keeps logs from being pushed or renamed while files are listed, zipped and
        // deleted.
        pushLock.withLock {
            System.err.println("Compacting old transaction logs")
            categorizeTxnsForArchiving(INCOMING_PATH, filesToArchiveByPeriod, archiveDate)
            // With a sync folder set, outgoing logs may still be waiting to be pushed, so only
            // incoming files are archived.
            val syncingEnabled = syncFolder != null
            if (!syncingEnabled) {
                categorizeTxnsForArchiving(OUTGOING_PATH, filesToArchiveByPeriod, archiveDate)
            }
            if (filesToArchiveByPeriod.size > 0) {
                System.err.println("Archiving transaction logs in " + filesToArchiveByPeriod.keys.size + " period(s)")
                for (periodName in filesToArchiveByPeriod.keys) {
                    compressTxnFilesToArchive(periodName, filesToArchiveByPeriod[periodName])
                }
            }
        }
    }

    /**
     * Writes the listed storage paths into one zip archive and deletes the sources only if the
     * whole archive was written. A null period or null list is reported and nothing happens.
     */
    private fun compressTxnFilesToArchive(periodName: String?, txnFiles: List<String>?) {
        if (periodName == null || txnFiles == null) {
            System.err.println("compressTxnFilesToArchive: missing period name and/or txn file list")
            return
        }
        var periodNameIdx = 0
        var archiveFile = "<uninitialized>"
        try {
            // Picks the first unused archive name. "archive/P.mdtxnarchive" is tried first, then
            // "archive/P-1.mdtxnarchive", "archive/P-2…" and so on, so existing archives are never
            // overwritten.
            do {
                val periodSuffix = if (periodNameIdx == 0) "" else "-" + periodNameIdx
                archiveFile = "archive/" + periodName + periodSuffix + ".mdtxnarchive"
                periodNameIdx++
            } while (storage.exists(archiveFile))
        } catch (e: Exception) {
            System.err.println("Error determining existence of archive file '$archiveFile'")
            return
        }
        val startTime = System.currentTimeMillis()
        System.err.println("Compressing " + txnFiles.size + " txn file(s) to '" + archiveFile + '\'')
        try {
            // Each zip entry is named by the file's full storage path. The file's modification
            // time is copied into the entry when storage reports one.
            val bout = storage.openFileForWriting(archiveFile)

            ZipOutputStream(bout.outputStream()).use { zout ->
                for (txnFile in txnFiles) {
                    println("archiving $txnFile")
                    val zipEntry = ZipEntry(txnFile)
                    val modDate = storage.getModified(txnFile)
                    if (modDate != null) {
                        zipEntry.time = modDate.time
                    }
                    zout.putNextEntry(zipEntry)
                    val txnIn: InputStream = storage.openFileForReading(txnFile).inputStream()
                    txnIn.use { IOUtils.copyStream(it, zout) }
                    zout.closeEntry()
                }
            }
        } catch (t: Throwable) {
            System.err.println("Error archiving transaction log files: $t")
            t.printStackTrace(System.err)
            try {
                storage.delete(archiveFile)
            } catch (e: Exception) {
                System.err.println("Unable to clean up incomplete archive file '$archiveFile': $e")
            }
            // do not delete txn files if we have any trouble archiving
            return
        }

        // Runs only after the zip stream has closed. A file that cannot be deleted is reported and
        // the rest are still removed.
        for (txnFile in txnFiles) {
            try {
                System.err.println("removing archived txn file: '$txnFile'")
                storage.delete(txnFile)
            } catch (e: Exception) {
                System.err.println("warning: unable to removed archived txn file '$txnFile': $e")
                // continue processing the others
            }

        }
        System.err.println("archived and removed " + txnFiles.size + " file(s) in " + (System.currentTimeMillis() - startTime) + " ms")
    }

    /**
     * Dates each file by the time it was recorded in processedTxnFiles, which is when it was
     * processed, not when it was created. Files with no entry get 0 and are skipped. The lookup
     * uses the bare name, and the stored entry is the full path storagePath/name.
     */
    private fun categorizeTxnsForArchiving(storagePath: String, filesToArchiveByPeriod: MutableMap<String, MutableList<String>>, archiveDate: Int) {
        val txnFiles = storage.listFiles(storagePath)
        for (txnFilename in txnFiles) {
            val txnFileTimestamp = processedTxnFiles.getLong(txnFilename, 0)
            val txnFileDate = if (txnFileTimestamp == 0L) 0 else DateUtil.convertLongDateToInt(txnFileTimestamp)
            if (txnFileDate != 0 && txnFileDate <= archiveDate) {
                val periodName = periodNameForDate(txnFileTimestamp)
                var files = filesToArchiveByPeriod[periodName]
                if (files == null) {
                    files = ArrayList()
                    filesToArchiveByPeriod[periodName] = files
                }
                // this txn file is eligible for archiving
                files.add(storagePath + "/" + txnFilename)
            }
        }
    }

    /**
     * Copies the remote file named by ONLINE_OLD_TRUNK_FILENAME into a temporary local file, then
     * renames it over the local trunk, so a failed copy does not replace the existing trunk. A
     * missing sync folder throws a NullPointerException at the first line. The returned value is
     * the local trunk path.
     */
    @Synchronized @Throws(Exception::class)
    fun downloadTrunkFile():String {
        val syncFolder = this.syncFolder!!
        val input = syncFolder.readFile(ONLINE_OLD_TRUNK_FILENAME)
        try {
            syncedDocument.localStorage.writeFile(TRUNK_DOWNLOAD_FILE_NAME, input)
            syncedDocument.localStorage.moveFile(TRUNK_DOWNLOAD_FILE_NAME, TRUNK_FILE_NAME)
        } finally {
            input.close()
        }
        return TRUNK_FILE_NAME
    }

    /**
     * Each loop runs one sync pass. It waits while there is no folder or while paused, works out
     * whether to push sync info, handles a forced or needed reset (master pushes a new trunk,
     * secondary wipes its local data), then pushes, pulls, saves a trunk when needed, optionally
     * deletes history, pushes info and syncs attachments. It then calls the post-sync hook and
     * waits up to 30 seconds.
     */
    private inner class SyncThread : Thread("TIKSync async thread") {
        override fun run() {
            while (keepSyncing) {
                val syncFolder = this@Syncer.syncFolder
                if (syncFolder == null) {
                    // With no folder there is nothing to sync. The wait is on pauseCondition, so
                    // resumeThread can wake it early, and otherwise the folder is checked again
                    // after 30 seconds.
                    pauseLock.withLock {
                        this@Syncer.pauseCondition.await(30, TimeUnit.SECONDS)
                    }
                    continue
                }

                pauseLock.withLock {
                    // The loop re-checks the flag after each wake-up, so a stray signal or a 30
                    // second timeout does not end the pause. Interrupts are printed and the loop
                    // continues.
                    while (isPausing) {
                        setStatus(SyncStatus(SyncStatus.StatusCode.PAUSED, null, 0, 0))
                        try {
                            pauseCondition.await(30, TimeUnit.SECONDS)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                    }
                }

                if (!keepSyncing) {
                    break // the outside while
                }

                setStatus(SyncStatus(SyncStatus.StatusCode.SYNCING, null, 0, 0))

                // Info is pushed when the local marker file is missing. If the marker check
                // throws, shouldPushInfo stays false and the remote check below decides.
                var shouldPushInfo = false
                try {
                    shouldPushInfo = !storage.exists(DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)
                } catch (e: Exception) {
                    System.err.println("warning: unable to check for existence of "
                            + DELETE_TO_PUSH_NEW_SYNC_INFO_FILE + " in local storage; not a good sign")
                    e.printStackTrace()
                }

                if (!shouldPushInfo) {
                    try {
                        // Even with the marker present, a missing key-test or info file in the
                        // sync folder forces a push.
                        shouldPushInfo = !syncFolder.exists(SYNC_KEY_TEST_FILE) || !syncFolder.exists(SYNC_INFO_FILE)
                    } catch (e: Exception) {
                        System.err.println("warning: unable to check for existence of "
                                + DELETE_TO_PUSH_NEW_SYNC_INFO_FILE + " in local storage; not a good sign")
                        e.printStackTrace()
                    }
                }

                var trunkDataReset = false
                try {
                    isSyncing = true
                    syncedDocument.syncingBegan()
                    var resetLocalData = false

                    // An empty path checks the sync folder's own root, which is created when it
                    // does not exist.
                    if (!syncFolder.exists("")) {
                        syncFolder.createParents()
                    }

                    // Only the master rebuilds the remote side. It does so when the push-resync
                    // marker exists, when the v3 folder is missing, or when v3 holds no
                    // trunk-*.mdtxn file.
                    if (syncedDocument.isSyncMaster) {
                        var needToFullyResync = storage.exists(FORCE_PUSH_RESYNC_FILE)
                        if (!needToFullyResync) {
                            // check for existence of v3 folder; if it doesn't exist, we need to do a fresh sync
                            try {
                                // If this check throws, for example while offline,
                                // needToFullyResync stays false and the trunk check below runs. It
                                // lists the same folder and may throw too, which ends the pass in
                                // the error handler.
                                needToFullyResync = !syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX)
                            } catch (e: Exception) {
                                System.err.println("Unable to check existence of v3 sync folder: $e; perhaps we're offline?")
                            }

                            if (!needToFullyResync) {
                                setStatus(SyncStatus(SyncStatus.StatusCode.CHECKING_SYNC_STATE, null, 0, 0))

                                // if the sync folder has no trunk file, we need to do a full resync
                                val incomingTxnFiles = syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX)
                                var haveTrunkFile = false
                                for (filename in incomingTxnFiles) {
                                    if (!strictTxnFileFilter.accepts(filename)) { continue }
                                    val localPath = INCOMING_PATH + '/' + filename
                                    val remotePath = SYNC_FILE_TXN_PATH_PREFIX + '/' + filename
                                    val txnFileInfo = TxnFileInfo(filename, localPath, remotePath)
                                    // if we found a trunk file, note that and don't bother resetting
                                    if (txnFileInfo.isTrunkFile) {
                                        haveTrunkFile = true
                                        break
                                    }
                                }
                                if (!haveTrunkFile) {
                                    needToFullyResync = true
                                }
                            } // end check for deleted Trunk file
                        } // end check for v3 folder existence

                        // A full resync writes a fresh trunk and purges local ".mdtxn" files,
                        // uploads the trunk as "trunk-<millisecond>.mdtxn" and deletes the ".mdtxn"
                        // files listed in v3 before the upload. Other names in that list are
                        // counted toward progress but left in place.
                        if (needToFullyResync) {
                            // A rebuilt remote folder also needs fresh sync info and a fresh
                            // key-test file.
                            shouldPushInfo = true

                            // write a fresh trunk file, upload it and delete the stale sync files
                            setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, null, 0, 0))

                            saveNewTrunkFile(true)
                            // Listed before the upload, so the new trunk is not in the list of
                            // files to delete.
                            val oldSyncLogs = if (syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX)) syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX) else ArrayList<String>()

                            val txnFileName = "trunk-${trunkFileSuffixDateFormat.format(Date())}.$OUTGOING_TXN_FILE_EXTENSION"
                            val outgoingTxnFile = "$SYNC_FILE_TXN_PATH_PREFIX/$txnFileName"
                            System.err.println("uploading new trunk file $outgoingTxnFile to syncFolder")

                            val input = storage.openFileForReading(TRUNK_FILE_NAME)
                            // Recorded as processed before the upload, so this device's own pull
                            // does not treat its own trunk as new and reset from it.
                            processedTxnFiles.put(txnFileName, System.currentTimeMillis())

                            // clear all old data
                            var filesToReset = 1 + oldSyncLogs.size
                            // Progress counts the trunk upload plus one step per old entry. For
                            // example, 3 old files give a total of 4, and the count reaches 4 even
                            // when some entries are skipped because they are not ".mdtxn".
                            var filesReset = 0
                            try {
                                setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, null, filesReset, filesToReset))
                                syncFolder.writeFile(outgoingTxnFile, input)
                            } finally {
                                input.close()
                                filesReset += 1
                            }

                            for (oldFile in oldSyncLogs) {
                                setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, "Deleting obsolete sync file $SYNC_FILE_TXN_PATH_PREFIX/" + oldFile, filesReset, filesToReset))
                                if (strictTxnFileFilter.accepts(oldFile)) {
                                    if (DEBUG) {
                                        System.err.println("deleting stale sync log file: $SYNC_FILE_TXN_PATH_PREFIX/$oldFile")
                                    }
                                    syncFolder.delete("$SYNC_FILE_TXN_PATH_PREFIX/$oldFile")
                                }
                                filesReset++
                            }
                            if (oldSyncLogs.size > 0) {
                                System.err.println("finished deleting " + oldSyncLogs.size + " stale sync log files")
                            }

                            // The marker is removed only after the upload and deletions finished
                            // without throwing, so a failed reset is retried on the next pass.
                            storage.delete(FORCE_PUSH_RESYNC_FILE)
                        }

                    } else {
                        // A secondary wipes its local state only when the pull-resync marker
                        // exists, and rebuilds everything from what it pulls.
                        resetLocalData = storage.exists(FORCE_PULL_RESYNC_FILE)
                        if (resetLocalData) {
                            setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_LOCAL_FOLDER, null, 0, 0))

                            // Closes the open log first, so its sink is not left open on a file
                            // inside the folder deleted below.
                            syncTxnLogToStorage()

                            if (storage.exists(TRUNK_FILE_NAME)) {
                                storage.delete(TRUNK_FILE_NAME)
                            }
                            if (storage.exists(INCOMING_PATH)) {
                                storage.delete(INCOMING_PATH)
                            }
                            if (storage.exists(OUTGOING_PATH)) {
                                storage.delete(OUTGOING_PATH)
                            }

                            syncedDocument.resetLocalData()
                            // Clearing the table makes the pull step download and apply every
                            // remote file again.
                            processedTxnFiles.clear()
                            syncedDocument.notifyDataReplaced()
                        }
                    }

                    // A stop request during a reset ends the loop before anything is pushed.
                    if (!keepSyncing) {
                        break
                    }

                    // =================================================================================================
                    // push outgoing
                    pushOutgoingTxns()

                    if (!keepSyncing) {
                        break
                    }

                    // =================================================================================================
                    // pull incoming
                    val haveLocalChanges = pullIncomingTxns()

                    if (haveLocalChanges) {
                        saveNewTrunkFile(false)
                    }

                    // History is deleted only when a callback is set and returns false. With no
                    // callback the comparison is null == false, which is false, so files are kept.
                    if (syncCallback?.shouldKeepTxnFiles() == false) {
                        setStatus(SyncStatus(SyncStatus.StatusCode.OK, null, 0, 0))
                        deleteLocalHistory()
                    }

                    // Sync info goes out after push and pull, once the remote folder has been
                    // rebuilt if that was needed.
                    if (shouldPushInfo) {
                        pushUpdatedInfo()
                    }

                    // push/pull attachments
                    syncAttachments()

                    // cleanup
                    isSyncing = false

                    syncedDocument.syncingFinished(true, null)

                    // Deleting the marker only after a successful pass is what waitForRemoteData
                    // and resetSyncingAndWaitForRemoteData poll for.
                    if (resetLocalData) {
                        storage.delete(FORCE_PULL_RESYNC_FILE)
                    }

                    // remove the old v2 sync folder
                    if (syncFolder.exists(OLD_SYNC_FILE_TXN_PATH_PREFIX)) {
                        syncFolder.delete(OLD_SYNC_FILE_TXN_PATH_PREFIX)
                    }
                } catch (e: Exception) {
                    // Any exception ends this pass only. The document is told it failed, with the
                    // message, and the loop continues after the wait.
                    System.err.println("Syncing error; full sync likely not performed: " + e)
                    isSyncing = false
                    if (DEBUG) {
                        e.printStackTrace(System.err)
                    }

                    syncedDocument.syncingFinished(false, e.localizedMessage)
                } finally {
                    // Runs after every pass, whether or not it succeeded.
                    syncedDocument.notifyDataUpdated()
                }

                try {
                    // Runs after every pass, including failed ones. Any Throwable it throws is
                    // printed and the loop goes on.
                    syncCallback?.performPostSyncProcessing(storage, syncFolder)
                } catch (e: Throwable) {
                    System.err.println("Error syncing legacy mobile data: " + e)
                    if (DEBUG) {
                        e.printStackTrace(System.err)
                    }
                }

                if (!keepSyncing) {
                    break
                }


                // wait up to 30 seconds
                try {
                    // Waits up to 30 seconds. A signal from goneAway, stopSyncing or
                    // interruptSyncThread starts the next pass, or the exit, sooner.
                    syncThreadLock.withLock {
                        syncThreadCondition.await(30, TimeUnit.SECONDS)
                    }
                } catch (e: InterruptedException) {
                    if (!keepSyncing) {
                        if (DEBUG) {
                            System.err.println("interrupted while sleeping after syncing")
                            e.printStackTrace()
                        }
                    }
                }

            } // end main sync loop
            // Reached only once the loop ends, by one of its breaks or by the loop flag turning
            // false.
            setStatus(SyncStatus(SyncStatus.StatusCode.STOPPED, null, 0, 0))
        }
    }

    /**
     * Pairs a remote ".mdtxn" name with the incoming local path and the v3 remote path where it is
     * mirrored. toString gives the bare name for log messages.
     */
    private inner class TxnFileInfo(internal var filename: String,
                                    internal var localPath: String,
                                    internal var remotePath: String) {

        /**
         * A trunk is recognised only by the "trunk-" prefix of its name.
         */
        val isTrunkFile: Boolean get() = filename.startsWith("trunk-")

        override fun toString(): String {
            return filename
        }

    }

    /**
     * This will retrieve all changes from the sync folder and apply the ones not yet processed.
     *
     * @return true if any transactions were applied and a new trunk file should be saved
     */
    private fun pullIncomingTxns(): Boolean {
        // Downloads and applies every remote ".mdtxn" not yet processed, inside the document's
        // sync lock. If a new trunk arrives on a secondary, local data is reset and the trunk is
        // applied first. The result is false on any error and when no folder is set.
        // didApplyUpdates runs in every case after the listing has started.
        setStatus(SyncStatus(SyncStatus.StatusCode.PULLING_CHANGES, null, 0, 0))

        val syncFolder = this.syncFolder ?: return false

        val txnFiles = ArrayList<TxnFileInfo>()
        try {
            var needsCleanup = false

            val incomingTxnFiles = syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX)
            for (filename in incomingTxnFiles) {
                if (strictTxnFileFilter.accepts(filename)) {
                    val localPath = INCOMING_PATH + '/' + filename
                    val remotePath = SYNC_FILE_TXN_PATH_PREFIX + '/' + filename
                    val txnFileInfo = TxnFileInfo(filename, localPath, remotePath)
                    txnFiles.add(txnFileInfo)
                }
            }

            var resetDataFromNewTrunk = false

            val newTrunkFiles = ArrayList<TxnFileInfo>()
            for (txnFile in txnFiles) {
                // check for a new trunk file
                if (txnFile.isTrunkFile && !processedTxnFiles.containsKey(txnFile.filename)) {
                    newTrunkFiles.add(txnFile)
                }
            }

            // if we have a new trunk file then it will replace all transaction files we haven't already processed
            if (newTrunkFiles.size > 0) {
                // we may have multiple new trunk files, so we list out all that we know about and pick the latest one
                val allKnownTrunkFiles = ArrayList<String>()
                for (txnFileInfo in newTrunkFiles) {
                    allKnownTrunkFiles.add(txnFileInfo.filename)
                }
                // Trunks that were already processed are added to the same list, so the newest
                // trunk is picked from all known trunks and not only from the new ones.
                for (processedFilename in processedTxnFiles.keyArray) {
                    if (processedFilename.startsWith("trunk-")) {
                        allKnownTrunkFiles.add(processedFilename)
                    }
                }
                // Trunk names are "trunk-" plus a zero-padded timestamp from yyyyMMddHHmmssSSS, so a
                // plain string sort orders them by time and the last entry is the newest. Trunk
                // files that were already processed take part in the sort, so a new but older
                // trunk is never chosen over them.
                Collections.sort(allKnownTrunkFiles)

                // For example, a new "trunk-…100" and an already processed "trunk-…200" give
                // "trunk-…200". The new one is then marked processed and dropped, and no reset
                // happens.
                val mostRecentTrunkFileName = allKnownTrunkFiles[allKnownTrunkFiles.size - 1]
                System.err.println("tiksync: found new trunk file: " + mostRecentTrunkFileName + " out of all known trunk files: " + newTrunkFiles)
                // go from the back of the list to the front, removing trunk files that are obsoleted by this later trunk file
                var i = newTrunkFiles.size - 1
                // Walking from the end means removeAt(i) only shifts entries that have already
                // been visited.
                while (0 <= i) {
                    val txnFileInfo = newTrunkFiles[i]
                    if (txnFileInfo.filename != mostRecentTrunkFileName) {
                        System.err.println("tiksync: ignoring trunk file '" + txnFileInfo.filename + " because it's obsoleted by " + mostRecentTrunkFileName)
                        processedTxnFiles.put(txnFileInfo.filename, System.currentTimeMillis())
                        txnFiles.remove(txnFileInfo)
                        newTrunkFiles.removeAt(i)
                    }
                    i--
                }

                // Only a secondary resets from a trunk, and only when the newest trunk is one of
                // the new files. A master keeps its data and skips the trunk, which it marks
                // processed as it applies it.
                resetDataFromNewTrunk = !syncedDocument.isSyncMaster && newTrunkFiles.size > 0
            }

            if (resetDataFromNewTrunk) {
                needsCleanup = true
                // on a secondary device a new trunk file replaces the local data: it is applied first,
                // followed by all other txn files
                val trunkFile = newTrunkFiles[0]
                // Moving the trunk to the front makes it the base that the other files are applied
                // on top of.
                txnFiles.remove(trunkFile)
                txnFiles.add(0, trunkFile)
                for (txnFileInfo in txnFiles) {
                    // unignore all other transactions since we want to reimport them
                    if (!txnFileInfo.isTrunkFile) {
                        // Removing these entries makes every non-trunk file in the listing
                        // download and apply again after the trunk. Trunk entries stay recorded.
                        processedTxnFiles.remove(txnFileInfo.filename)
                    }
                }

                // now reset all our data, in preparation for the next steps
                syncedDocument.resetLocalData()
            }

            // The document's sync lock is held while all files are downloaded and applied, keeping
            // other users of that lock out until the batch is done.
            syncedDocument.syncLockObject.withLock {
                val startTime = System.currentTimeMillis()
                var filesProcessed = 0
                var filesChecked = 0
                for (txnFileInfo in txnFiles) {
                    // Progress is reported before each file, counting files already checked
                    // against the total listed, including ones that are skipped.
                    setStatus(SyncStatus(SyncStatus.StatusCode.PULLING_CHANGES, null, filesChecked, txnFiles.size))
                    filesChecked++
                    if (!processedTxnFiles.containsKey(txnFileInfo.filename)) {
                        filesProcessed += 1
                        if (DEBUG) {
                            System.err.println("tiksync: retrieving and re-encrypting txn file: $txnFileInfo")
                        }
                        // The remote file is first copied to the local incoming folder, replacing
                        // any earlier copy, and then applied from that local copy.
                        val input = syncFolder.readFile(txnFileInfo.remotePath)
                        input.use {
                            storage.writeFile(txnFileInfo.localPath, it) // this may end up doing an encrypt ( read -> write )
                        }

                        if (DEBUG_DATA) {
                            System.err.println("tiksync: pulling transactions from " + txnFileInfo)
                            IOUtils.copyStream(storage.openFileForReading(txnFileInfo.localPath).inputStream(), System.err)
                            System.err.println("tiksync: finished reading txns from " + txnFileInfo)
                        }
                        // Any file applied in this loop leaves needsCleanup true, so the caller
                        // saves a new trunk after every pass that pulled at least one file.
                        needsCleanup = applyTxnsFromStream(txnFileInfo.localPath, false) || needsCleanup
                        needsCleanup = true
                        // A file is marked only after it has been applied. If a download or apply
                        // throws, the loop stops, the current file stays unmarked and is tried
                        // again next pass, and earlier files keep their marks.
                        processedTxnFiles.put(txnFileInfo.filename, System.currentTimeMillis())
                    }
                }
                if (DEBUG && filesProcessed > 0) {
                    System.err.println("SYNC: applied " + filesProcessed + " new txn files (of " + txnFiles.size + " total) in " + (System.currentTimeMillis() - startTime) + " ms")
                }
            }

            return needsCleanup
        } catch (e: Exception) {
            System.err.println("error retrieving txn files: " + e)
            e.printStackTrace(System.err)
        } finally {
            try {
                // Called once per pull, even though applyTxnsFromStream calls willApplyUpdates
                // once per file. Its errors are printed and do not change the result.
                syncedDocument.didApplyUpdates()
            } catch (t: Throwable) {
                System.err.println("error doing post-update processing: " + t)
                t.printStackTrace(System.err)
            }
        }

        return false
    }

    /**
     * Opens the log lazily under pushLock. The name is the GMT timestamp plus ".txn-tmp", with
     * "-1", "-2" and so on added when that name is taken. For example, a clash gives
     * "<stamp>-1.txn-tmp". The sink stays open until syncTxnLogToStorage closes it.
     */
    private val outgoingTxnFileStream: BufferedSink get() = pushLock.withLock {
        if (outgoingTxnFile == null) {
            var counter = 0
            val dateTimeStr = logFileDateFormat.format(Date())
            var newFilePath: String
            do {
                val counterStr = if (counter > 0) "-$counter" else ""
                newFilePath = OUTGOING_PATH + '/' + dateTimeStr + counterStr + '.' + TEMPORARY_TXN_FILE_EXTENSION
                counter++
            } while (storage.exists(newFilePath))

            outgoingTxnFile = storage.openFileForWriting(newFilePath)
            outgoingTxnFilePath = newFilePath
        }

        // non-null at this point
        outgoingTxnFile!!
    }

    /**
     * Reads records one at a time until readSet returns false and passes each to applyTxn. An
     * error while applying one record is printed and reading continues. An error from opening or
     * reading the file propagates to the caller. The result is true when any applyTxn call
     * returned true. willApplyUpdates runs once per file before reading.
     */
    @Throws(Exception::class)
    fun applyTxnsFromStream(filename: String, allNewTxns: Boolean): Boolean {
        if (DEBUG) {
            System.err.println(">>>reading txns from $filename")
        }
        val startTime = System.currentTimeMillis()
        var hasDeletion = false
        // files may be partly corrupt; as long as most of the file is readable, we're willing to process that.
        var txn = SyncRecord()
        syncedDocument.willApplyUpdates()
        var txns = 0
        try {
            storage.openFileForReading(filename).use { input ->
                while (txn.readSet(input)) {
                    if (DEBUG) {
                        // In debug mode each record is tagged with its source file name under
                        // SYNCER_ORIG_FILE_KEY, so warnings can show where it came from.
                        txn.put(SYNCER_ORIG_FILE_KEY, filename)
                    }
                    try {
                        val hadDeletion = applyTxn(txn, allNewTxns, startTime)
                        if (hadDeletion) {
                            hasDeletion = true
                        }
                    } catch (e1: Exception) {
                        // rather than leaving the user with a document they can't open, continue processing
                        System.err.println("warning: encountered error applying transaction: $txn")
                        e1.printStackTrace()
                    }
                    txns += 1
                    txn = SyncRecord()
                }
            }
        } finally {
            if (DEBUG) {
                System.err.println("DATA: read " + txns + " entries in " + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds")
            }
        }
        return hasDeletion
    }

    /**
     * Closes the open log and renames it from ".txn-tmp" to ".txn", which makes it visible to
     * pushOutgoingTxns and to loading. Returns true when a log was open. The next addTxn then
     * opens a new file.
     */
    @Throws(IOException::class)
    fun syncTxnLogToStorage(): Boolean {
        return pushLock.withLock {
            if (outgoingTxnFile != null && outgoingTxnFilePath != null) {
                outgoingTxnFile!!.close()

                if (outgoingTxnFilePath != null && outgoingTxnFilePath!!.endsWith(TEMPORARY_TXN_FILE_EXTENSION)) {
                    // Drops the 7-character temporary extension and appends "txn". For example,
                    // "out/a.txn-tmp" becomes "out/a.txn".
                    val finalTxnFilePath = outgoingTxnFilePath!!.substring(0,
                            outgoingTxnFilePath!!.length - TEMPORARY_TXN_FILE_EXTENSION.length) + TXN_FILE_EXTENSION
                    if (finalTxnFilePath != outgoingTxnFilePath) {
                        storage.moveFile(outgoingTxnFilePath!!, finalTxnFilePath)
                    }
                }

                outgoingTxnFile = null
                outgoingTxnFilePath = null
                true
            } else {
                false
            }
        }
    }

    /**
     * Writes the document's public info to the sync folder without encryption. It then writes a
     * key-test record through writeFile, labelled with a random UUID shortened by StringUtils with
     * a limit of 12 and carrying a fixed test key and value. Finally it writes the local marker,
     * so later passes skip this unless the remote files go missing.
     */
    private fun pushUpdatedInfo() {
        val syncFolder = this.syncFolder ?: return
        syncFolder.writeUnencryptedFile(SYNC_INFO_FILE, syncedDocument.getPublicSyncInfo().getBuffer())

        val encryptionTestInfo = SyncRecord()
        encryptionTestInfo.label = StringUtils.shortenStringIfLongerThan(UUID.randomUUID().toString(), 12, "")
        encryptionTestInfo.put(SYNC_KEY_TEST_KEY, SYNC_KEY_TEST_VALUE)
        syncFolder.writeFile(SYNC_KEY_TEST_FILE, encryptionTestInfo.getBuffer())

        storage.writeToFileAtomically(ByteArray(0), DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)
    }

    /**
     * Compares the local attachment tree with the remote v3 one by relative path only. Remote
     * files missing locally are downloaded only when the document asks for all attachments. Local
     * files missing remotely are uploaded. Nothing is deleted on either side, and a failure on one
     * file is logged and the next one is tried.
     */
    private fun syncAttachments() {
        val localStorage = syncedDocument.localStorage
        val remoteStorage = syncFolder

        val localAttachments = ArrayList<String>()
        val remoteAttachments = ArrayList<String>()
        try {
            if (localStorage.exists(ATTACHMENTS_FOLDER)) {
                // walkStorage needs a SyncFolder, so local storage is cast. A storage that is not
                // one throws ClassCastException, which is caught below and skips attachment sync
                // for this pass.
                walkStorage(localStorage as SyncFolder, ATTACHMENTS_FOLDER, "", true, false, localAttachments)
            }
        } catch (e: Exception) {
            System.err.println("Syncing: error scanning local attachments: $e")
            if (DEBUG) {
                e.printStackTrace()
            }
            return
        }

        try {
            // A scan error on either side ends attachment sync for this pass before any file
            // moves, so one side's partial list never triggers transfers.
            if (remoteStorage!!.exists(SYNC_FILE_TXN_PATH_PREFIX + '/' + ATTACHMENTS_FOLDER)) {
                val remoteAttachFolderPath = SYNC_FILE_TXN_PATH_PREFIX + '/' + ATTACHMENTS_FOLDER
                walkStorage(remoteStorage, remoteAttachFolderPath, "", true, false, remoteAttachments)
            }
        } catch (e: Exception) {
            System.err.println("Syncing: error scanning remote attachments: $e")
            if (DEBUG) {
                e.printStackTrace()
            }
            return
        }

        // Both path lists come from walkStorage in the same shape, so entries match between local
        // and remote, and each prefix turns an entry back into a full path on its own side.
        val localPathPrefix = ATTACHMENTS_FOLDER + '/'
        val remotePathPrefix = SYNC_FILE_TXN_PATH_PREFIX + '/' + ATTACHMENTS_FOLDER + '/'

        // if the document wants all attachments, download the remote ones that are missing locally
        val downloadAttachments = syncedDocument.shouldDownloadAllAttachments
        if (downloadAttachments) {
            for (remotePath in remoteAttachments) {
                if (!localAttachments.contains(remotePath)) {
                    // skip Finder metadata files
                    if (!remotePath.toLowerCase().endsWith(".ds_store")) {
                        try {
                            val input = remoteStorage!!.readFile(remotePathPrefix + remotePath)
                            input.use { localStorage.writeFile(localPathPrefix + remotePath, it) }
                        } catch (e: Exception) {
                            System.err.println("Warning: error trying to retrieve attachment file: " + localPathPrefix + remotePath + ": " + e)
                        }

                    }
                }
            }
        }

        // if we have the attachment and it doesn't exist remotely, push it up
        run {
            for (localPath in localAttachments) {
                if (!remoteAttachments.contains(localPath)) {
                    try {
                        val input = localStorage.readFile(localPathPrefix + localPath)
                        input.use { remoteStorage!!.writeFile(remotePathPrefix + localPath, it) }
                    } catch (e: Exception) {
                        System.err.println("Warning: error trying to push attachment file: " + localPathPrefix + localPath + ": " + e)
                    }

                }
            }
        }
    }

    /**
     * Recursively collects paths under basePath, relative to it. A file is recorded as path + "/"
     * + name, so a file directly at the top gives "/name" and one in subfolder "a" gives "a/name".
     * Errors in one folder are printed and the walk continues elsewhere.
     */
    private fun walkStorage(storage: SyncFolder, basePath: String, path: String, includeFiles: Boolean, includeFolders: Boolean, allPaths: MutableList<String>) {
        var basePath = basePath
        // A separator is added only when both parts are non-empty, so the top-level call looks at
        // basePath itself.
        if (basePath.length > 0 && !basePath.endsWith("/") && path.length > 0) {
            basePath += '/'
        }

        // walk the entire storage.
        // important: be sure to include the path in the "allPaths" entries, so that we don't get collisions
        val folderToWalk = basePath + path
        if (includeFiles) {
            try {
                if (storage.exists(folderToWalk)) {
                    for (filename in storage.listFiles(folderToWalk)) {
                        val shortpath = path + '/' + filename
                        allPaths.add(shortpath)
                    }
                }
            } catch (e: Exception) {
                System.err.println("Error when scanning for attachment files under folder '$folderToWalk': $e")
            }

        }

        try {
            // Each subfolder path is built without a leading slash ("a", then "a/b") and recursed
            // into with the same options.
            for (dirname in storage.listSubfolders(basePath + path)) {
                val dirpath = path + (if (path.length > 0) "/" else "") + dirname
                if (includeFolders) {
                    allPaths.add(dirpath)
                }
                walkStorage(storage, basePath, dirpath, includeFiles, includeFolders, allPaths)
            }
        } catch (e: Exception) {
            System.err.println("Error when scanning for attachment subfolders: $e")
        }

    }

    /**
     * This uploads all pending local txn files to the sync folder as a single combined txn file.
     *
     * @return true if anything was uploaded
     */
    private fun pushOutgoingTxns(): Boolean {
        pushLock.withLock {
            val syncFolder = this@Syncer.syncFolder ?: return false

            var hasOutgoingBuffer = false
            val filesToUpload = ArrayList<String>()
            var totalBytesToUpload: Long = 0

            // The open log is closed and renamed first, so records written up to this point are
            // included in this push.
            syncTxnLogToStorage()

            // collect up the files to add to the buffer
            val outFiles = storage.listFiles(OUTGOING_PATH)
            for (outFilePath in outFiles) {
                if (outFilePath.endsWith(".txn")) {
                    filesToUpload.add(OUTGOING_PATH + '/' + outFilePath)
                }
            }

            setStatus(SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 0, 0))

            if (filesToUpload.size > 0) {
                hasOutgoingBuffer = true
                // A file that fails decryption is skipped with a warning. Any other error is
                // rethrown out of this method to the sync pass. The newline is written in finally,
                // so it follows every file, including a skipped one.
                storage.openFileForWriting(UPLOAD_BUFFER_FILE_NAME).use { out ->
                    for (txnFileName in filesToUpload) {
                        if (DEBUG) {
                            System.err.println("adding local txn file to upload buffer: $txnFileName")
                        }
                        var inStream: BufferedSource? = null
                        try {
                            inStream = storage.openFileForReading(txnFileName)
                            // The byte count returned by writeAll is used only for the debug
                            // message.
                            totalBytesToUpload += out.writeAll(inStream)
                            out.flush()
                        } catch (t: Throwable) {
                            // a BadPadding error only wipes out at most 1 transaction file, so we can skip it
                            if (isBadPaddingError(t)) {
                                System.err.println("warning: txn file '" + txnFileName
                                        + "' may have been corrupted. Skipping the remainder, but it may be best to delete it.")
                                t.printStackTrace()
                                // do not throw
                            } else {
                                throw t
                            }
                        } finally {
                            out.writeByte('\n'.toInt())
                            inStream?.close()
                        }
                    }
                }

                if (DEBUG_DATA) {
                    System.err.println("pushing transactions: >>>>>")
                    IOUtils.copyStream(storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME).inputStream(), System.err)
                    System.err.println("<<<< pushing transactions")
                }
            }

            if (!hasOutgoingBuffer) {
                return false
            }

            if (DEBUG) {
                System.err.println("there are txns to buffer in the outgoing file (numbytes:" + totalBytesToUpload + ')')
            }

            try {
                // upload
                val guid = StringUtils.stripNonFilenameSafeCharacters(UUID.randomUUID().toString())
                val txnFileName = "$guid.$OUTGOING_TXN_FILE_EXTENSION"
                val outgoingTxnFile = "$SYNC_FILE_TXN_PATH_PREFIX/$txnFileName"
                if (DEBUG) {
                    System.err.println("uploading buffer file to syncFolder")
                }
                setStatus(SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 0, 1))
                val input = storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME)
                input.use {
                    syncFolder.writeFile(outgoingTxnFile, it)
                }

                // move the uploaded buffer
                processedTxnFiles.put(txnFileName, System.currentTimeMillis())
                // The buffer becomes this device's local copy of what it pushed, and the processed
                // mark set just before keeps the pull step from downloading and applying it again.
                storage.moveFile(UPLOAD_BUFFER_FILE_NAME, INCOMING_PATH + '/' + txnFileName)

                // delete the files that have been uploaded
                for (txnFileToDelete in filesToUpload) {
                    // The source logs are deleted only after the upload and rename succeeded. If
                    // the upload throws, they stay and are bundled again on the next pass.
                    storage.delete(txnFileToDelete)
                }
                setStatus(SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 1, 1))

                return true
            } catch (e: Exception) {
                System.err.println("Error uploading outgoing transactions: $e")
                e.printStackTrace(System.err)
            }

            return false
        }
    }

    /**
     * This stops the sync loop and wakes the sync thread so that it can finish.
     */
    @Synchronized
    fun goneAway() {
        if (!keepSyncing) {
            // already shutting down
            return
        }

        keepSyncing = false
        syncThreadLock.withLock {
            syncThreadCondition.signal()
        }
    }

    /**
     * This should be the only way anything adds data to our data in memory. It will do a number of things to make
     * sure that [Syncer] logs the data to disk and applies it.
     */
    @Throws(Exception::class)
    fun addTxn(txn: SyncRecord) {
        // Stamps "ts" with the current time, overwriting any value the record had, and appends the
        // record to the log under pushLock. It then applies the record outside the lock, with the
        // same time as the fallback timestamp.
        val timestamp = System.currentTimeMillis()
        txn.put("ts", timestamp)

        pushLock.withLock {
            // -- log the txn --
            val output = outgoingTxnFileStream
            if (DEBUG) {
                System.err.println("logging txn; file: " + outgoingTxnFilePath)
            }
            // The flush after each write puts the record on disk before it is applied, so a crash
            // after this point still leaves it in the log.
            txn.writeSet(output)
            output.flush()
            pushCondition.signalAll()
        }

        // -- apply txn --
        applyTxn(txn, false, timestamp)
    }

    /**
     * This should be the only way anything adds data to our data in memory. It will do a number of things to make
     * sure that [Syncer] logs the data to disk and applies it.
     */
    @Throws(Exception::class)
    fun addTxns(txns: List<SyncRecord>) {
        // Unlike addTxn, applies each record while pushLock is held and writes the log after
        // applying. Records whose "ts" is later than the current time are moved one millisecond
        // past it. For example, with the clock at 1000 and ts 1500, ts becomes 1501.
        val now = System.currentTimeMillis()

        pushLock.withLock {
            // log the txn
            val out = outgoingTxnFileStream
            for (txn in txns) {
                val lastModTime = txn.getLong("ts", 0)
                var txnTimestamp = System.currentTimeMillis()
                if (lastModTime > txnTimestamp) {
                    txnTimestamp = lastModTime + 1
                }
                txn.put("ts", txnTimestamp)
                // The fallback passed is the time at method start. If the record's ts is later
                // than applyTxn's clock, such as the 1501 example, applyTxn compares with that
                // fallback, while 1501 is what gets logged.
                applyTxn(txn, false, now)
                val txnString = txn.writeToString() // todo write directly to the FileOutputStream to avoid all that extra memory
                out.write(txnString.toByteArray())
            }
            out.flush()
            pushCondition.signalAll()
        }
    }

    /**
     * Under docLock, decides whether a record changes the document, by timestamp. It returns false
     * when the record has no "id" or when it created a new item. It returns true when the record
     * was skipped as outdated, deleted an item or updated one.
     */
    internal fun applyTxn(txnDict: SyncRecord, allNewTxn: Boolean, defaultTimestamp: Long): Boolean {
        // apply the change to our in-memory db, unless an existing or deleted item has a newer timestamp
        docLock.withLock {

            val itemID = txnDict["id"] ?: return false

            // When allNewTxn is true, no lookup is made, so the record is handled as a new item
            // unless it is a delete or is outdated by a remembered delete.
            var item: SyncableItem? = if (allNewTxn) null else syncedDocument.itemForID(itemID)
            if (!allNewTxn && item == null) {
                item = syncedDocument.itemForID(txnDict["netsync.guid"])
            }

            val txnType = txnDict.label

            val deletedTime = deletedItems[itemID]
            // The record competes with the newer of the item's own timestamp and the ID's
            // remembered deletion time. Missing values count as 0.
            var existingTimestamp = Math.max(item?.syncTimestamp ?: 0L, deletedTime ?: 0L)
            var newTimestamp = txnDict.getLong("ts", defaultTimestamp)

            val now = System.currentTimeMillis()
            // A stored timestamp later than now is replaced by the fallback, so a bad clock
            // elsewhere does not block every later edit.
            if (existingTimestamp > now) {
                existingTimestamp = defaultTimestamp
            }
            // A future ts is compared using the fallback instead. When it is more than one day
            // ahead, the record's own "ts" is also rewritten to the fallback. For example, ts =
            // now + 2 days is stored and compared as the fallback, while ts = now + 1 hour is
            // compared as the fallback but keeps its stored value.
            if (newTimestamp > now) {
                // allow up to a day into the future before warning
                val futureThresholdDate = now + (24 * 60 * 60 * 1000)
                if (newTimestamp > futureThresholdDate) {
                    System.err.println("warning: item timestamp (" + Date(newTimestamp) + ") is in the future (now=" + Date(now) + ") sync file date=" + Date(defaultTimestamp))
                    // use the default timestamp rather than this obviously-wrong date
                    txnDict.put("ts", defaultTimestamp)
                }
                newTimestamp = defaultTimestamp
            }

            // Only strictly older records are skipped. An equal timestamp is applied, so the
            // later-arriving record wins ties.
            if (newTimestamp < existingTimestamp) {
                // it's out-dated, skip this transaction
                if (DEBUG) {
                    System.err.println("NOT updating (obsoleted): " + txnType + " (id=" + itemID + ") from " + Date(newTimestamp) + " because it's older than " + Date(existingTimestamp))
                }
                return true
            }

            // "del" matches in any case, while the "del." prefix is case-sensitive. A delete
            // removes the item even when none exists and records its time for later comparisons.
            if (txnType.equals(TXN_TYPE_DEL, ignoreCase = true) || txnType.startsWith(TXN_TYPE_DEL_PREFIX)) {
                if (DEBUG && syncedDocument.isFinishedInitialLoad) {
                    System.err.println("removing: $itemID")
                }
                syncedDocument.handleItemRemoved(itemID)
                deletedItems[itemID] = newTimestamp
                syncedDocument.allSyncableItems.remove(itemID)
                return true
            }

            // An existing item is updated in place and registered again under the record's "id",
            // which also covers an item that was found through "netsync.guid".
            if (item != null) {
                // update the main document implementation
                syncedDocument.handleItemUpdated(item, txnDict)
                syncedDocument.allSyncableItems.put(itemID, item)
                return true
            } else {
                // The document decides whether to create an item. When it returns null nothing is
                // registered, and the result is still false.
                val newItem = syncedDocument.handleNewItem(txnDict)
                if (newItem != null) {
                    syncedDocument.allSyncableItems.put(itemID, newItem)
                    // fall through to return false
                }
            }
        }

        return false
    }

    // ------------------------------------------------------------------------
    // III. Status and UI
    // ------------------------------------------------------------------------
    /**
     * Starts the background sync thread, unless it is already running.
     */
    @Synchronized
    fun runInBackground() {
        if (syncThread != null && syncThread!!.isAlive) {
            // already syncing
            return
        }


        syncThread = SyncThread()
        keepSyncing = true
        syncThread!!.start()
    }

    /** This shuts down any syncing thread. It is idempotent. */
    @Synchronized
    fun stopSyncing() {
        syncedDocument.syncingStopping()

        try {
            syncTxnLogToStorage()
        } catch (e: IOException) {
            System.err.println("Error syncing transaction log to storage: " + e)
            e.printStackTrace(System.err)
        }

        keepSyncing = false
        if (syncThread == null || !syncThread!!.isAlive) {
            return
        }

        // The final push runs while pushLock is held; the wait does not, since the thread may need
        // pushLock to finish its pass. The join waits at most 20 seconds; if it throws, the thread
        // is signalled and left running.
        pushLock.withLock {
            try {
                // One last push under pushLock sends edits logged since the thread's latest pass.
                // Errors are printed and shutdown continues.
                pushOutgoingTxns()
            } catch (e: Exception) {
                System.err.println("Error pushing changes when stopping syncing: " + e)
                e.printStackTrace(System.err)
            }
        }

        if (syncThread == null || !syncThread!!.isAlive) {
            return
        }

        System.err.println("Shutting down syncing for file")
        keepSyncing = false
        try {
            // A paused thread is resumed and a waiting one signalled so it can see the cleared
            // flag and leave its loop before the join times out.
            resumeThread()
            syncThreadLock.withLock {
                syncThreadCondition.signalAll()
            }
            syncThread!!.join(20 * 1000L)
        } catch (e: Exception) {
            System.err.println("Error waiting for syncing thread to finish.  Will interrupt it and let it resume later")
            interruptSyncThread()
            e.printStackTrace(System.err)
        }
    }


    /**
     * This wakes the syncing thread so that it syncs without waiting for the rest of its pause.
     */
    fun interruptSyncThread() {
        if (DEBUG) {
            System.err.println("giving the sync thread a kick")
        }
        syncThreadLock.withLock {
            syncThreadCondition.signalAll()
        }
    }

    /**
     * This pauses the background sync thread until [resumeThread] is called.
     */
    fun pauseThread() {
        pauseLock.withLock {
            isPausing = true
        }
    }

    /**
     * Resume the sync thread if it was paused with [pauseThread], and wake it.
     */
    @Suppress("unused")
    fun resumeThread() {
        pauseLock.withLock {
            isPausing = false
            pauseCondition.signal()
        }
    }

    /**
     * Listeners are told each status change on the thread that caused it, which is usually the
     * sync thread.
     */
    fun addSyncListener(syncListener: SyncListener) {
        syncListeners.add(syncListener)
    }

    fun removeSyncListener(syncListener: SyncListener) {
        syncListeners.remove(syncListener)
    }

    // ------------------------------------------------------------------------
    // IV. Recovery Cases
    // ------------------------------------------------------------------------
    private fun setStatus(newStatus: SyncStatus) {
        if (newStatus == status) {
            return
        }
        status = newStatus
        notifySyncStatusUpdate(newStatus)
    }

    private fun notifySyncStatusUpdate(status: SyncStatus) {
        // The callback hears each change first, then every listener registered at the moment of
        // the call.
        syncCallback?.syncStatusChanged(status)
        syncListeners.toList().forEach { it.syncStatusChanged(status) }
    }

    @Throws(Exception::class)
    fun forceResyncFromLocal() {
        saveNewTrunkFile(true)
        storage.writeToFileAtomically(ByteArray(0), FORCE_PUSH_RESYNC_FILE)
    }

    /**
     * Starts the thread if needed and polls every 500 ms until the pull-resync marker is gone or
     * syncing stops. It does not create the marker, so when none exists it returns true at once.
     * Errors while waiting are printed, and the result is rechecked afterwards.
     */
    fun waitForRemoteData(): Boolean {
        // the sync thread deletes FORCE_PULL_RESYNC_FILE once the remote data has re-synced.
        // here, we wait for the forced resync to complete and then return.

        runInBackground()
        try {
            while (storage.exists(FORCE_PULL_RESYNC_FILE)) {
                if (keepSyncing) {
                    Thread.sleep(500)
                } else {
                    break
                }
            }
        } catch (e: Exception) {
            System.err.println("Error waiting on initial sync: " + e)
            e.printStackTrace(System.err)
        }

        try {
            return !storage.exists(FORCE_PULL_RESYNC_FILE)
        } catch (e: Exception) {
            System.err.println("Unable to determine if we've restored from initial sync (ie cannot determine if " + FORCE_PULL_RESYNC_FILE + " exists): " + e)
            return false
        }

    }

    @Throws(Exception::class)
    fun resetSyncingAndWaitForRemoteData(): Boolean {
        storage.writeToFileAtomically(ByteArray(0), FORCE_PULL_RESYNC_FILE)

        runInBackground()
        while (storage.exists(FORCE_PULL_RESYNC_FILE)) {
            if (keepSyncing) {
                Thread.sleep(500)
            } else {
                break
            }
        }

        return !storage.exists(Syncer.FORCE_PULL_RESYNC_FILE)
    }


    /**
     * Deletes only incoming files already recorded as processed. Their entries stay in
     * processedTxnFiles, so the pull step does not download the same remote files again.
     */
    fun deleteLocalHistory() {
        pushLock.withLock {
            System.err.println("Gathering a list of deleteable txn files")
            val txnFiles = storage.listFiles(INCOMING_PATH)
            for (txnFilename in txnFiles) {
                if (processedTxnFiles.containsKey(txnFilename)) {
                    try {
                        if (DEBUG) {
                            System.err.println("removing ingested txn file: '$txnFilename'")
                        }
                        storage.delete(INCOMING_PATH + '/' + txnFilename)
                    } catch (e: Exception) {
                        System.err.println("warning: unable to removed ingested txn file '$txnFilename': $e")
                    }

                }
            }
        }
    }

    /**
     * Fixed storage paths, file extensions and remote names, shared by the Syncer and by code that
     * calls these constants.
     */
    companion object {

        // transaction types
        val TXN_TYPE_DEL = "del"
        val TXN_TYPE_DEL_PREFIX = "del."

        val UPLOAD_FILE_NAME = "txns.upload"
        // SUBFOLDERS

        // local storage
        val OUTGOING_PATH = "tiksync/out"
        /**
         * Marker files in local storage. Each one is an empty file whose presence alone changes
         * the next sync pass.
         */
        val FORCE_PUSH_RESYNC_FILE = "tiksync/force_push_resync"
        val DELETE_TO_PUSH_NEW_SYNC_INFO_FILE = "tiksync/delete_to_push_sync_info"
        @JvmField val FORCE_PULL_RESYNC_FILE = "tiksync/force_pull_resync"
        /**
         * Holds downloaded copies of remote .mdtxn files and this device's own pushed bundles.
         */
        val INCOMING_PATH = "tiksync/in"
        val TRUNK_DOWNLOAD_FILE_NAME = "tiksync/trunk_dl"
        val TRUNK_SAVE_FILE_NAME = "tiksync/trunk_sv"
        /**
         * The full snapshot written by saveNewTrunkFile and read first by loadAllSyncedItems.
         */
        val TRUNK_FILE_NAME = "tiksync/trunk"
        val HISTORY_PATH = "tiksync/archive"
        // -- misc --
        private val PROCESSED_TXN_FILES_FILENAME = "tiksync/processed.dct"
        /**
         * Scratch file where pushOutgoingTxns joins local logs before upload. It is then renamed
         * into the incoming folder.
         */
        val UPLOAD_BUFFER_FILE_NAME = "tiksync/uploadbuf"
        // -- extensions --
        val TEMPORARY_TXN_FILE_EXTENSION = "txn-tmp" // used while the txn file is still being written, to keep it from being consumed
        /**
         * The name of a closed local log that is ready to push.
         */
        val TXN_FILE_EXTENSION = "txn"
        // -- sync folder keys --
        private val SYNC_FILE_TXN_PATH_PREFIX = "v3"
        /**
         * Folder name from an earlier sync layout. Each successful pass removes it from the sync
         * folder when present.
         */
        private val OLD_SYNC_FILE_TXN_PATH_PREFIX = "v2"
        // -- various names --
        private val ONLINE_OLD_TRUNK_FILENAME = "mdata-v1"
        // -- misc settings --
        private const val SYNCER_ORIG_FILE_KEY = "_txnfile"
        /**
         * The only extension pulled from or deleted in the v3 folder, for both bundles and trunk
         * uploads.
         */
        val OUTGOING_TXN_FILE_EXTENSION = "mdtxn"
        /**
         * SYNC_INFO_FILE is written without encryption. SYNC_KEY_TEST_FILE holds an encrypted
         * record pairing the test key with the test value.
         */
        @JvmField val SYNC_INFO_FILE = "tiksync_info.txt"
        @JvmField val SYNC_KEY_TEST_FILE = "key_test"
        @JvmField val SYNC_KEY_TEST_VALUE = "Hello, how are you?"
        @JvmField val SYNC_KEY_TEST_KEY = "test"
        /**
         * Attachments live under this folder locally and under "v3/" plus this folder remotely.
         */
        @JvmField val ATTACHMENTS_FOLDER = "attach"

        /**
         * Global switches that turn on timing logs and stack traces (DEBUG) and full dumps of
         * pushed and pulled transaction data (DEBUG_DATA). They are shared by every Syncer in the
         * process.
         */
        @JvmField var DEBUG = false
        var DEBUG_DATA = false

        private val txnLogDateFormat = SimpleDateFormat("yyyyMMdd")
    }

    /**
     * A name test used for the filters above. Implementations receive bare file names and must
     * handle null.
     */
    interface FilenameFilter {
        fun accepts(filename: String?): Boolean
    }
}
