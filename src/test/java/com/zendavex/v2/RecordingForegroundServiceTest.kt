package com.zendavex.v2

import android.Manifest
import android.net.Uri
import android.os.SystemClock
import android.widget.Chronometer
import android.widget.FrameLayout
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.testing.AppStart
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
class RecordingForegroundServiceTest {
    @After
    fun endProcess() = AppStart.freshProcess()

    @Test
    fun recordingNotificationShowsTheTimerAndOpensTheDocumentUntilStopped() {
        val start = AppStart()
        shadowOf(start.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val startedAt = System.currentTimeMillis() - 90_000
        val started = start.call("CapacitorEventBridge", "startRecordingLiveActivity",
            JSONObject().put("targetDocumentId", "doc-7").put("startedAtMs", startedAt))
        assertTrue(started.getBoolean("success"))
        val intent = shadowOf(start.app).nextStartedService
        val service = Robolectric.buildService(RecordingForegroundService::class.java, intent).create().startCommand(0, 1).get()

        val notification = shadowOf(service).lastForegroundNotification
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Uri.parse("zendavex://recording?documentId=doc-7"), opened.data)
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        val content = notification.contentView.apply(start.activity, FrameLayout(start.activity))
        val chronometer = content.findViewById<Chronometer>(R.id.lecture_recording_chronometer)
        assertEquals((SystemClock.elapsedRealtime() - 90_000).toDouble(), chronometer.base.toDouble(), 1000.0)

        assertTrue(start.call("CapacitorEventBridge", "endRecordingLiveActivity").getBoolean("success"))
        assertEquals(RecordingForegroundService::class.java.name, shadowOf(start.app).nextStoppedService.component!!.className)
    }
}
