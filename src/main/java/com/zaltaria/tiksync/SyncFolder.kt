package com.zaltaria.tiksync

import okio.BufferedSource

/**
 * The folder that devices share to sync. Paths are relative and separated by '/'; "" is the folder itself.
 */
interface SyncFolder {
    @Throws(Exception::class)
    fun exists(path: String): Boolean
    /** Creates the folder itself with any missing parents. */
    @Throws(Exception::class)
    fun createParents()
    /** Bare names of the files (not folders) in the folder. */
    @Throws(Exception::class)
    fun listFiles(folder: String): List<String>
    @Throws(Exception::class)
    fun listSubfolders(folder: String): List<String>
    @Throws(Exception::class)
    fun readFile(path: String): BufferedSource
    /** Writes the data in the folder's (possibly encrypted) form. */
    @Throws(Exception::class)
    fun writeFile(path: String, data: BufferedSource)
    @Throws(Exception::class)
    fun writeUnencryptedFile(path: String, data: BufferedSource)
    /** Files and whole folders. */
    @Throws(Exception::class)
    fun delete(path: String)
}
