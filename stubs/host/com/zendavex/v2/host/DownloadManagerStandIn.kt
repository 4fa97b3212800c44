// Stand-in for the system DownloadManager's downloads. Robolectric's DownloadManager records requests
// and downloads nothing; this shadow also fetches each request's URL (over HTTP, on a thread of its
// own, as the system service does) into the request's file destination and reports the row's status
// and bytes through query(). Registered by HostShadows.
package com.zendavex.v2.host

import android.app.DownloadManager
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@Implements(DownloadManager::class)
class DownloadManagerStandIn : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        val id = super.enqueue(request)
        val row = Shadow.extract<ShadowRequest>(request)
        row.setStatus(DownloadManager.STATUS_PENDING)
        row.setTotalSize(-1)
        Thread({ fetch(row) }, "DownloadManagerStandIn-$id").apply { isDaemon = true }.start()
        return id
    }

    private fun fetch(row: ShadowRequest) {
        try {
            val connection = URL(row.uri.toString()).openConnection() as HttpURLConnection
            row.getRequestHeaders().forEach { connection.setRequestProperty(it.first, it.second) }
            if (connection.responseCode !in 200..299) {
                row.setStatus(DownloadManager.STATUS_FAILED)
                return
            }
            row.setTotalSize(connection.contentLengthLong)
            row.setStatus(DownloadManager.STATUS_RUNNING)
            val target = File(Uri.parse(row.destination.toString()).path!!)
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        total += read
                        row.setBytesSoFar(total)
                    }
                    row.setTotalSize(total)
                }
            }
            row.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        } catch (e: Exception) {
            // The system DownloadManager pauses and retries after network errors; here any
            // exception fails the download at once.
            row.setStatus(DownloadManager.STATUS_FAILED)
        }
    }
}
