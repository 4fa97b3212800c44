package com.zendavex.v2.capture

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.getcapacitor.JSArray
import com.zendavex.v2.testing.PluginHost
import com.zendavex.v2.testing.json
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeImageCaptureTest {
    private val host = PluginHost(NativeImageCapturePlugin::class.java)

    private fun capture(resultCode: Int, data: Intent?): PluginHost.Answer {
        val answers = host.call("NativeImageCapture", "captureImages", json("strings" to json("failedToReadImage" to "Unreadable")))
        val started = shadowOf(host.activity).nextStartedActivityForResult.intent
        assertEquals(NativeImageCaptureActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra(NativeImageCaptureActivity.EXTRA_UI_STRINGS_JSON)!!.contains("Unreadable"))
        shadowOf(host.activity).receiveResult(started, resultCode, data)
        host.idle()
        return host.answer(answers)
    }

    @Test
    fun captureResultsResolveAsImagesCancelOrError() {
        val pages = arrayListOf("file:///cache/native_image_capture/scan_1.JPG", "file:///cache/native_image_capture/scan_2.png")
        val success = capture(Activity.RESULT_OK, Intent().putStringArrayListExtra(NativeImageCaptureActivity.EXTRA_IMAGE_URIS, pages))
        assertEquals("success", success.data.getString("status"))
        val images = success.data.getJSONArray("images")
        assertEquals(listOf("scan_1.JPG", "scan_2.png"), (0..1).map { images.getJSONObject(it).getString("fileName") })
        assertEquals(listOf("image/jpeg", "image/png"), (0..1).map { images.getJSONObject(it).getString("mimeType") })
        assertEquals(pages[0], images.getJSONObject(0).getString("uri"))

        val cancel = capture(NativeImageCaptureActivity.RESULT_ERROR, Intent())
        assertEquals("cancel", cancel.data.getString("status"))
        assertEquals(0, cancel.data.getJSONArray("images").length())

        val error = capture(NativeImageCaptureActivity.RESULT_ERROR,
            Intent().putExtra(NativeImageCaptureActivity.EXTRA_ERROR_MESSAGE, "Camera failed"))
        assertFalse(error.success)
        assertEquals("Camera failed", error.message)
    }

    @Test
    fun deleteRemovesOnlyFilesInsideTheCaptureFolder() {
        val folder = File(host.activity.cacheDir, "native_image_capture").apply { mkdirs() }
        val inside = File(folder, "scan_1.jpg").apply { writeText("x") }
        val outside = File(host.activity.cacheDir, "keep.jpg").apply { writeText("x") }
        val sibling = File(host.activity.cacheDir, "native_image_capture_other/a.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        val uris = JSArray().apply {
            put(Uri.fromFile(inside).toString()); put(Uri.fromFile(outside).toString())
            put("file://${folder.path}/../keep.jpg"); put(Uri.fromFile(sibling).toString()); put("")
        }
        assertTrue(host.answer(host.call("NativeImageCapture", "deleteCapturedImages", json("uris" to uris))).success)
        assertFalse(inside.exists())
        assertTrue(outside.exists())
        assertTrue(sibling.exists())
        assertTrue(host.answer(host.call("NativeImageCapture", "deleteCapturedImages")).success)
    }

    @Test
    fun activityDropsDayOldCapturesAndReportsAnUnavailableScanner() {
        val folder = File(host.activity.cacheDir, "native_image_capture").apply { mkdirs() }
        val stale = File(folder, "old.jpg").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 25 * 3600_000L) }
        val fresh = File(folder, "new.jpg").apply { writeText("x") }

        val activity = Robolectric.buildActivity(NativeImageCaptureActivity::class.java).setup().get()
        host.idle()

        assertFalse(stale.exists())
        assertTrue(fresh.exists())
        assertTrue(activity.isFinishing)
        assertEquals(NativeImageCaptureActivity.RESULT_ERROR, shadowOf(activity).resultCode)
        assertFalse(shadowOf(activity).resultIntent.getStringExtra(NativeImageCaptureActivity.EXTRA_ERROR_MESSAGE).isNullOrBlank())
    }
}
