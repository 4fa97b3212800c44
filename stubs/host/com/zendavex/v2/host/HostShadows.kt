// Registers the host stand-ins written as Robolectric shadows (listed in
// META-INF/services/org.robolectric.internal.ShadowProvider): the DownloadManager downloads and the
// WebView's message listener and service workers. Robolectric calls reset() after each test; it also
// clears FileProvider's path cache, which would keep the previous test's files and cache dirs.
package com.zendavex.v2.host

import androidx.core.content.FileProvider
import com.zendavex.v2.host.webkit.ShadowServiceWorkerController
import com.zendavex.v2.host.webkit.ShadowWebViewCompat
import com.zendavex.v2.host.webkit.ShadowWebViewFeature
import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.util.ReflectionHelpers

class HostShadows : ShadowProvider {
    override fun reset(classTracker: ClassTracker) {
        ShadowDownloadManager.reset()
        ShadowWebViewCompat.reset()
        ShadowServiceWorkerController.reset()
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    override fun getProvidedPackageNames(): Array<String> = arrayOf("android.app", "androidx.webkit")

    override fun getShadows(): Collection<Map.Entry<String, String>> = mapOf(
        "android.app.DownloadManager" to DownloadManagerStandIn::class.java.name,
        "androidx.webkit.WebViewFeature" to ShadowWebViewFeature::class.java.name,
        "androidx.webkit.WebViewCompat" to ShadowWebViewCompat::class.java.name,
        "android.webkit.ServiceWorkerController" to ShadowServiceWorkerController::class.java.name,
    ).entries
}
