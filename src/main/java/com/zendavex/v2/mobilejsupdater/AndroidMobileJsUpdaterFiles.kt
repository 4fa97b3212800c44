/*
 * Gives the updater one file API over two stores. Paths starting with "/" go to the file system,
 * and all other paths are treated as names inside the app's assets. Assets can be checked and
 * read, but the delete methods leave them untouched.
 */
package com.zendavex.v2.mobilejsupdater

import android.content.Context
import java.io.File
import java.io.IOException

class AndroidMobileJsUpdaterFiles(private val context: Context) : MobileJsUpdaterFiles {
  override fun folderExists(path: String): Boolean =
    if (isAssetPath(path)) {
      try {
        context.assets.list(path) != null
      } catch (e: IOException) {
        false
      }
    } else {
      File(path).isDirectory
    }

  override fun fileExists(path: String): Boolean =
    if (isAssetPath(path)) {
      try {
        // An asset file is checked by opening and closing it; an IOException means it is absent.
        context.assets.open(path).close(); true
      } catch (e: IOException) {
        false
      }
    } else {
      File(path).isFile
    }

  override fun readText(path: String): String? {
    if (isAssetPath(path)) {
      return try {
        context.assets.open(path).bufferedReader().use { it.readText() }
      } catch (e: IOException) {
        null
      }
    }
    val file = File(path).takeIf(File::isFile) ?: return null
    return file.readText()
  }

  /**
   * Only the file system is listed. listFiles returns null for a path that is not a readable
   * folder, which gives an empty list here, and the names come back sorted.
   */
  override fun listFolders(path: String): List<String> =
    File(path).listFiles()
      ?.filter(File::isDirectory)
      ?.map(File::getName)
      ?.sorted()
      .orEmpty()

  override fun listFiles(path: String): List<String> =
    File(path).listFiles()
      ?.filter(File::isFile)
      ?.map(File::getName)
      ?.sorted()
      .orEmpty()

  override fun deleteFolder(path: String) {
    if (!isAssetPath(path)) {
      File(path).deleteRecursively()
    }
  }

  override fun deleteFile(path: String) {
    if (!isAssetPath(path)) {
      File(path).delete()
    }
  }

  /**
   * All trailing slashes on the parent are dropped, so join("/data/", "a") and join("/data", "a")
   * both give "/data/a".
   */
  override fun join(parent: String, child: String): String = "${parent.trimEnd('/')}/$child"

  private fun isAssetPath(path: String): Boolean = !path.startsWith("/")
}
