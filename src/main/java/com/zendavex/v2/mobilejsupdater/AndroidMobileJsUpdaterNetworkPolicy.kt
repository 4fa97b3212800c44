/*
 * Decides whether an update may download without asking. URLs accepted by
 * isLoopbackMobileJsUpdateUrl skip every check. Otherwise background data must not be restricted,
 * and the active network must be unmetered and use Wi-Fi. A missing service, network or
 * capabilities answers false.
 */
package com.zendavex.v2.mobilejsupdater

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class AndroidMobileJsUpdaterNetworkPolicy(private val context: Context) :
  MobileJsUpdaterNetworkPolicy {
  override fun canAutoDownloadUpdates(downloadUrl: String): Boolean {
    if (isLoopbackMobileJsUpdateUrl(downloadUrl)) return true
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: return false
    // Any Data Saver status other than disabled, including whitelisted, blocks the download.
    if (connectivityManager.restrictBackgroundStatus !=
      ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED
    ) return false
    if (connectivityManager.isActiveNetworkMetered) return false

    val activeNetwork = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
  }
}
