/*
 * Outcome of checking a pending download: finished, still running, or absent.
 */
package com.zendavex.v2.mobilejsupdater

internal enum class PendingDownloadResult {
    Completed,
    InProgress,
    None
}
