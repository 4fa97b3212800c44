package com.zendavex.v2

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.zendavex.v2.export.AndroidFileSavePlugin
import com.zendavex.v2.testing.PluginHost
import com.zendavex.v2.testing.json
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilePluginsTest {
    private fun clipboardImages(dir: File) = dir.listFiles { f -> f.name.startsWith("clipboard_image_") }!!.toList()

    @Test
    fun imageClipboardDecodesTheDataUrlAndKeepsTenImages() {
        val host = PluginHost(ImageClipboardPlugin::class.java)
        val cache = host.activity.cacheDir
        val old = (1..12).map { i ->
            File(cache, "clipboard_image_$i.png").apply { writeText("old"); setLastModified(1_000_000L * i) }
        }
        val other = File(cache, "other.png").apply { writeText("keep"); setLastModified(1L) }
        val bytes = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)

        val answer = host.answer(host.call("ImageClipboard", "copyImage",
            json("dataUrl" to "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))))

        assertTrue(answer.toString(), answer.success)
        val clipboard = host.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val uri = clipboard.primaryClip!!.getItemAt(0).uri
        assertEquals("com.zendavex.v2.fileprovider", uri.authority)
        val kept = clipboardImages(cache)
        assertEquals(10, kept.size)
        val copy = kept.single { it.name == uri.lastPathSegment }
        assertArrayEquals(bytes, copy.readBytes())
        assertEquals(old.takeLast(9).toSet(), (kept - copy).toSet())
        assertTrue(other.exists())
    }

    @Test
    fun imageClipboardRejectsMissingAndUndecodableData() {
        val host = PluginHost(ImageClipboardPlugin::class.java)
        assertEquals("dataUrl is required", host.answer(host.call("ImageClipboard", "copyImage")).message)
        val bad = host.answer(host.call("ImageClipboard", "copyImage", json("dataUrl" to "data:image/png;base64,A")))
        assertFalse(bad.success)
        assertTrue(bad.message!!.startsWith("Failed to copy image"))
        assertTrue(clipboardImages(host.activity.cacheDir).isEmpty())
    }

    @Test
    fun fileSaveCopiesTheSourceToThePickedDestination() {
        val host = PluginHost(AndroidFileSavePlugin::class.java)
        assertEquals("fileName is required", host.answer(host.call("AndroidFileSave", "saveFile")).message)
        val source = File(host.activity.filesDir, "notes.pdf").apply { writeText("pdf body") }
        val destination = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Anotes.pdf")
        val written = ByteArrayOutputStream()
        shadowOf(host.activity.contentResolver).registerOutputStream(destination, written)

        val answers = host.call("AndroidFileSave", "saveFile",
            json("fileName" to "notes.pdf", "sourceUri" to Uri.fromFile(source).toString(), "mimeType" to ""))
        val picker = shadowOf(host.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("*/*", picker.type)
        assertEquals("notes.pdf", picker.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(destination))
        host.idle()

        assertEquals(destination.toString(), host.answer(answers).data.getString("uri"))
        assertEquals("pdf body", written.toString())
    }

    @Test
    fun fileSaveRejectsACancelledPicker() {
        val host = PluginHost(AndroidFileSavePlugin::class.java)
        val answers = host.call("AndroidFileSave", "saveFile",
            json("fileName" to "a.txt", "sourceUri" to "file:///nowhere/a.txt"))
        val picker = shadowOf(host.activity).nextStartedActivityForResult.intent
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        host.idle()
        assertEquals("Save canceled", host.answer(answers).message)
    }
}
