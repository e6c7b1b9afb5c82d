package com.zaltaria.tiksync

import okio.BufferedSink
import okio.BufferedSource
import java.util.Date

/**
 * A document's local storage. Paths are relative and separated by '/'; reads return what the same storage wrote.
 */
interface SyncStorage {
    /** Files and folders. */
    @Throws(Exception::class)
    fun exists(path: String): Boolean
    @Throws(Exception::class)
    fun openFileForReading(path: String): BufferedSource
    /** Creates or overwrites the file, creating missing parent folders. */
    @Throws(Exception::class)
    fun openFileForWriting(path: String): BufferedSink
    @Throws(Exception::class)
    fun writeToFileAtomically(data: ByteArray, path: String)
    @Throws(Exception::class)
    fun writeFile(path: String, data: BufferedSource)
    @Throws(Exception::class)
    fun readFile(path: String): BufferedSource
    /** Bare names of the files in the folder; empty when the folder is missing. */
    fun listFiles(folder: String): List<String>
    /** Files and whole folders. */
    @Throws(Exception::class)
    fun delete(path: String)
    /** Replaces an existing destination, creating missing parent folders. */
    @Throws(Exception::class)
    fun moveFile(from: String, to: String)
    fun getModified(path: String): Date?
}
