/*
 * Downloads a database file through the system DownloadManager into a temp file chosen by the
 * caller, and blocks until the download ends. ensureDownloadedDatabaseReady clears the file and
 * prepares its folder, then enqueues a request. It then polls the download's cursor row at a fixed
 * interval, throttling progress callbacks and turning failure codes into messages. Any exception,
 * including a vanished row or an interrupted sleep, removes the download before it is rethrown.
 */
@file:JvmName("SqliteBulkDownloaderKt")

package com.zendavex.v2.sqlite

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File

// Download progress is polled this often.
const val DOWNLOAD_POLL_INTERVAL_MS = 1000L

class SqliteBulkDownloader(
  private val context: Context,
  private val enableDebugLogs: Boolean,
  private val logTag: String,
  private val downloadPollIntervalMs: Long,
) {
  // Minimum byte increment between progress callbacks while the download is running.
  private val minProgressStepBytes = 1024L * 1024L

  /**
   * Downloads a SQLite database from [url] into [tempFile], reporting coarse byte progress.
   */
  fun ensureDownloadedDatabaseReady(
    database: String,
    url: String,
    tempFile: File,
    onProgress: ((downloadedBytes: Long, totalBytes: Long?) -> Unit)? = null,
  ): File {
    // Fails with IllegalStateException before the temp file is touched if the service is missing.
    val downloadManager = obtainDownloadManager()
    // Removes any stale file so the returned file holds only this download's bytes.
    cleanupTempFile(tempFile)
    ensureDirExists(tempFile)

    val downloadId = downloadManager.enqueue(buildDownloadRequest(url, tempFile))
    try {
      // Blocks the calling thread, sleeping between polls, until success or an exception.
      awaitDownloadCompletion(downloadManager, downloadId, onProgress)
      d { "replaceAndLoadDBFromURL: download complete for '$database' temp='${tempFile.absolutePath}'" }
      return tempFile
    } catch (t: Throwable) {
      // Cancels the enqueued download, which also removes its partial file. runCatching keeps a
      // failure here from hiding the original exception.
      runCatching { downloadManager.remove(downloadId) }
      throw t
    }
  }

  private fun obtainDownloadManager(): DownloadManager {
    return context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
      ?: throw IllegalStateException("DownloadManager service unavailable")
  }

  private fun buildDownloadRequest(
    url: String,
    destination: File,
  ): DownloadManager.Request {
    return DownloadManager.Request(Uri.parse(url)).apply {
      // Wi-Fi, mobile, roaming and metered links are all allowed, so the download is not held back
      // by network type.
      setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
      setAllowedOverRoaming(true)
      setAllowedOverMetered(true)
      setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      setVisibleInDownloadsUi(false)
      setMimeType("application/octet-stream")
      setTitle("Downloading knowledge base")
      setDescription("Preparing offline data for ZendaVex")
      setDestinationUri(Uri.fromFile(destination))
    }
  }

  private data class DownloadStatusInfo(
    val status: Int,
    val reason: Int?,
    val downloadedBytes: Long,
    val totalBytes: Long?,
  )

  private fun awaitDownloadCompletion(
    downloadManager: DownloadManager,
    downloadId: Long,
    onProgress: ((downloadedBytes: Long, totalBytes: Long?) -> Unit)?,
  ) {
    /**
     * Holds the last byte count passed to onProgress, so callbacks can be throttled against it.
     */
    var lastReportedBytes = 0L

    while (true) {
      val statusInfo = queryDownloadStatus(downloadManager, downloadId)
      if (statusInfo == null) {
        throw RuntimeException("Download $downloadId no longer exists")
      }

      if (onProgress != null) {
        val downloadedBytes = statusInfo.downloadedBytes
        // Example: after 2,000,000 bytes have been reported, the next callback needs at least
        // 3,048,576 bytes unless the download has finished.
        val hasSignificantProgress = downloadedBytes - lastReportedBytes >= minProgressStepBytes
        val isSuccessfulCompletion = statusInfo.status == DownloadManager.STATUS_SUCCESSFUL
        // On success the final count is reported even if it is under one step, but the same value
        // is never reported twice. A zero-byte download yields no callback.
        if (downloadedBytes != lastReportedBytes && (hasSignificantProgress || isSuccessfulCompletion)) {
          onProgress(downloadedBytes, statusInfo.totalBytes)
          lastReportedBytes = downloadedBytes
        }
      }

      when (statusInfo.status) {
        // Paused and unrecognised statuses keep polling with no overall timeout. Only success,
        // failure, a missing row or an interrupt end the loop.
        DownloadManager.STATUS_SUCCESSFUL -> return
        DownloadManager.STATUS_PENDING,
        DownloadManager.STATUS_RUNNING,
        DownloadManager.STATUS_PAUSED,
        -> sleepForDownloadPolling()
        DownloadManager.STATUS_FAILED -> {
          throw RuntimeException("Download failed: ${downloadFailureReason(statusInfo.reason)}")
        }
        else -> sleepForDownloadPolling()
      }
    }
  }

  /** Maps DownloadManager failure codes to short human-readable names for error messages. */
  private fun downloadFailureReason(reason: Int?): String =
    when (reason) {
      DownloadManager.ERROR_CANNOT_RESUME -> "cannot resume"
      DownloadManager.ERROR_DEVICE_NOT_FOUND -> "device not found"
      DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "file already exists"
      DownloadManager.ERROR_FILE_ERROR -> "file IO error"
      DownloadManager.ERROR_HTTP_DATA_ERROR -> "http data error"
      DownloadManager.ERROR_INSUFFICIENT_SPACE -> "insufficient space"
      DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "too many redirects"
      DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "unhandled http code"
      DownloadManager.ERROR_UNKNOWN -> "unknown error"
      // A missing reason column reads the same as ERROR_UNKNOWN. Other codes, such as HTTP status
      // codes, appear as "code N".
      null -> "unknown error"
      else -> "code $reason"
    }

  private fun sleepForDownloadPolling() {
    try {
      Thread.sleep(downloadPollIntervalMs)
    } catch (ex: InterruptedException) {
      // Restores the interrupt flag before wrapping, so code further up the stack can still see
      // the interruption.
      Thread.currentThread().interrupt()
      throw RuntimeException("Download interrupted", ex)
    }
  }

  private fun queryDownloadStatus(
    downloadManager: DownloadManager,
    downloadId: Long,
  ): DownloadStatusInfo? {
    downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
      if (!cursor.moveToFirst()) {
        return null
      }

      val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
      val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
      // Optional columns fall back to null or 0 when absent. A negative total size, meaning the
      // size is unknown, also becomes null.
      val reason = if (reasonIndex >= 0) cursor.getInt(reasonIndex) else null
      val bytesSoFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
      val downloadedBytes = if (bytesSoFarIndex >= 0) cursor.getLong(bytesSoFarIndex) else 0L
      val totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
      val totalBytes =
        if (totalSizeIndex >= 0) {
          cursor.getLong(totalSizeIndex).takeIf { it >= 0 }
        } else {
          null
        }

      return DownloadStatusInfo(status, reason, downloadedBytes, totalBytes)
    }
  }

  private fun cleanupTempFile(file: File) {
    if (file.exists()) {
      // The delete result is ignored, as is the mkdirs result below.
      file.delete()
    }
  }

  private fun ensureDirExists(file: File) {
    val parent = file.parentFile
    if (parent != null && !parent.exists()) {
      parent.mkdirs()
    }
  }

  /**
   * Because the lambda is inlined, the message string is only built when debug logging is on.
   */
  private inline fun d(message: () -> String) {
    if (enableDebugLogs) {
      Log.d(logTag, message())
    }
  }
}
