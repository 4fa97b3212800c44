/*
 * Implements the update downloader on top of the system DownloadManager. enqueueDownload queues a
 * zip download into the given file and returns an id, which queryDownload and removeDownload take
 * later. Each call looks up the service again and throws if it is unavailable.
 */
package com.zendavex.v2.mobilejsupdater

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import java.io.File

class AndroidDownloadManagerMobileJsUpdateDownloader(private val context: Context) : MobileJsUpdateDownloader {
  override fun enqueueDownload(url: String, destination: File): Long {
    // The parent folders are created first, because the download is written to a file URI inside
    // them.
    destination.parentFile?.mkdirs()
    val request = DownloadManager.Request(Uri.parse(url)).apply {
      // The request runs only on Wi-Fi, never on metered or roaming networks. Its notification
      // appears only on completion, and it is hidden from the Downloads UI.
      setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
      setAllowedOverMetered(false)
      setAllowedOverRoaming(false)
      setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
      setVisibleInDownloadsUi(false)
      setMimeType("application/zip")
      setTitle("Downloading ZendaVex update")
      setDescription("Preparing an app update")
      setDestinationUri(Uri.fromFile(destination))
    }
    return downloadManager().enqueue(request)
  }

  override fun queryDownload(downloadId: Long): MobileJsDownloadStatus? {
    val query = DownloadManager.Query().setFilterById(downloadId)
    downloadManager().query(query).use { cursor ->
      if (!cursor.moveToFirst()) return null
      val statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
      // The reason column is optional: getColumnIndex returns -1 when it is absent, and that
      // becomes a null reason, while a missing status column throws.
      val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
      val status = cursor.getInt(statusIndex)
      val reason = if (reasonIndex >= 0) cursor.getInt(reasonIndex) else null
      return MobileJsDownloadStatus(
        kind = when (status) {
          DownloadManager.STATUS_SUCCESSFUL -> MobileJsDownloadStatusKind.Successful
          DownloadManager.STATUS_FAILED -> MobileJsDownloadStatusKind.Failed
          DownloadManager.STATUS_RUNNING -> MobileJsDownloadStatusKind.Running
          DownloadManager.STATUS_PENDING -> MobileJsDownloadStatusKind.Pending
          DownloadManager.STATUS_PAUSED -> MobileJsDownloadStatusKind.Paused
          else -> MobileJsDownloadStatusKind.Paused
        },
        reason = reason,
      )
    }
  }

  override fun removeDownload(downloadId: Long) {
    downloadManager().remove(downloadId)
  }

  private fun downloadManager(): DownloadManager =
    context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
      ?: error("DownloadManager service unavailable")
}
