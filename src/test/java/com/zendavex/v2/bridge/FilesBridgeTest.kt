/*
 * Drives the file-save and image-clipboard plugins through the app's JavaScript bridge under
 * Robolectric and checks what ends up in content streams, on disk and on the clipboard. Each test
 * talks to plugins through an AppStart: call waits for the reply, while post returns an id whose
 * replies are read later with replies. That split lets a call that opens a system screen be
 * answered by hand in between. The @After hook resets the process so no test sees another's state.
 */
package com.zendavex.v2.bridge

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.testing.AppStart
import com.zendavex.v2.testing.rejected
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
class FilesBridgeTest {
    private val start = AppStart()

    @After
    fun endProcess() = AppStart.freshProcess()

    @Test
    fun saveFileCopiesTheSourceToThePickedDocument() {
        // A missing sourceUri is rejected at once, before any picker is opened.
        assertEquals("sourceUri is required", start.call("AndroidFileSave", "saveFile", JSONObject().put("fileName", "notes.pdf")).rejected())
        val source = File(start.activity.filesDir, "notes.pdf").apply { writeText("pdf body") }
        val destination = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Anotes.pdf")
        val written = ByteArrayOutputStream()
        // Bytes the plugin writes to the picked document are captured in written, which the last
        // assertion reads.
        shadowOf(start.activity.contentResolver).registerOutputStream(destination, written)

        val id = start.post("AndroidFileSave", "saveFile", JSONObject().put("fileName", "notes.pdf")
            .put("sourceUri", Uri.fromFile(source).toString()).put("mimeType", "application/pdf"))
        start.call("WebView", "getServerBasePath") // plugin calls run in order: the picker is open
        val picker = shadowOf(start.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("application/pdf", picker.type)
        assertEquals("notes.pdf", picker.getStringExtra(Intent.EXTRA_TITLE))
        // Answering the create-document request with destination is what lets the plugin copy the
        // source and resolve the pending call.
        shadowOf(start.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(destination))

        assertEquals(destination.toString(), start.replies(id).single().getJSONObject("data").getString("uri"))
        assertEquals("pdf body", written.toString())

        // The source path need not exist: a cancelled picker rejects before the source would be
        // read.
        val cancelled = start.post("AndroidFileSave", "saveFile", JSONObject().put("fileName", "a.txt").put("sourceUri", "file:///nowhere/a.txt"))
        start.call("WebView", "getServerBasePath")
        shadowOf(start.activity).receiveResult(shadowOf(start.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Save canceled", start.replies(cancelled).single().rejected())
    }

    private fun clipboardImages() = start.activity.cacheDir.listFiles { f -> f.name.startsWith("clipboard_image_") }!!.toList()

    @Test
    fun copyImagePutsTheDecodedImageOnTheClipboardKeepingTheTenNewest() {
        assertEquals("dataUrl is required", start.call("ImageClipboard", "copyImage").rejected())
        // A one-character payload is not valid Base64, so the copy fails with this prefix and, as
        // the next line checks, leaves no clipboard_image_ file behind.
        assertTrue(start.call("ImageClipboard", "copyImage", JSONObject().put("dataUrl", "data:image/png;base64,A")).rejected()
            .startsWith("Failed to copy image"))
        assertTrue(clipboardImages().isEmpty())
        val cache = start.activity.cacheDir
        // Twelve older copies with rising timestamps: with the new copy there are thirteen, and
        // only the ten newest stay, which are the new one plus numbers 4 to 12.
        val old = (1..12).map { i -> File(cache, "clipboard_image_$i.png").apply { writeText("old"); setLastModified(1_000_000L * i) } }
        // other.png has the oldest timestamp of all but lacks the clipboard_image_ prefix, and it
        // survives, so pruning only looks at files with that prefix.
        val other = File(cache, "other.png").apply { writeText("keep"); setLastModified(1L) }
        val bytes = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        val reply = start.call("ImageClipboard", "copyImage",
            JSONObject().put("dataUrl", "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)))
        assertEquals(true, reply.getBoolean("success"))
        val clipboard = start.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val uri = clipboard.primaryClip!!.getItemAt(0).uri
        // The clipboard holds a content URI from the app's FileProvider, and its last segment
        // names the copy in the cache directory.
        assertEquals("com.zendavex.v2.fileprovider", uri.authority)
        val copy = File(cache, uri.lastPathSegment!!)
        assertArrayEquals(bytes, copy.readBytes())
        assertEquals((old.takeLast(9) + copy).toSet(), clipboardImages().toSet())
        assertTrue(other.exists())
    }
}
