/*
 * Download queue contract: enqueueDownload returns an id that queryDownload and removeDownload
 * take; a status pairs one of five kinds with an optional numeric reason.
 */
package com.zendavex.v2.mobilejsupdater

import java.io.File

interface MobileJsUpdateDownloader {
    fun enqueueDownload(url: String, destination: File): Long
    fun queryDownload(downloadId: Long): MobileJsDownloadStatus?
    fun removeDownload(downloadId: Long)
}

data class MobileJsDownloadStatus(val kind: MobileJsDownloadStatusKind, val reason: Int?)

enum class MobileJsDownloadStatusKind {
    Pending,
    Running,
    Paused,
    Successful,
    Failed
}
