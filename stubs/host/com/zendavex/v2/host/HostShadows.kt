// Registers the host stand-ins written as Robolectric shadows (listed in
// META-INF/services/org.robolectric.internal.ShadowProvider); Robolectric calls reset() after each test.
package com.zendavex.v2.host

import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider
import org.robolectric.shadows.ShadowDownloadManager

class HostShadows : ShadowProvider {
    override fun reset(classTracker: ClassTracker) {
        ShadowDownloadManager.reset()
    }

    override fun getProvidedPackageNames(): Array<String> = arrayOf("android.app")

    override fun getShadows(): Collection<Map.Entry<String, String>> =
        mapOf("android.app.DownloadManager" to DownloadManagerStandIn::class.java.name).entries
}
