/*
 * Decides, per download URL, whether updates may download automatically.
 */
package com.zendavex.v2.mobilejsupdater

internal fun interface MobileJsUpdaterNetworkPolicy {
    fun canAutoDownloadUpdates(downloadUrl: String): Boolean
}
