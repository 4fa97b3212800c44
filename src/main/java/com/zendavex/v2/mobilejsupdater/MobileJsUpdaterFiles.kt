/*
 * Abstracts the file operations the updater needs: existence checks, reading text, listing folders
 * and files, deleting, and joining paths.
 */
package com.zendavex.v2.mobilejsupdater

internal interface MobileJsUpdaterFiles {
    fun fileExists(path: String): Boolean
    fun readText(path: String): String?
    fun listFolders(path: String): List<String>
    fun listFiles(path: String): List<String>
    fun deleteFolder(path: String)
    fun deleteFile(path: String)
    fun folderExists(path: String): Boolean
    fun join(parent: String, child: String): String
}
