/*
 * Decodes an image sent from the web layer, given as a data URL or bare base64, and writes it to a
 * PNG file in the app cache. It then puts a content URI for that file on the system clipboard. The
 * URI comes from a FileProvider whose authority is the package name plus ".fileprovider", so a
 * provider with that authority must be declared. After each copy, cached clipboard images beyond
 * the newest ten are deleted. Any exception rejects the call with its message.
 */
package com.zendavex.v2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.util.Base64

import androidx.core.content.FileProvider

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File
import java.io.FileOutputStream

@CapacitorPlugin(name = "ImageClipboard")
class ImageClipboardPlugin : Plugin() {

    @PluginMethod
    fun copyImage(call: PluginCall) {
        try {
            val dataUrl = call.getString("dataUrl")
            if (dataUrl == null) {
                call.reject("dataUrl is required")
                return
            }

            var base64Data = dataUrl
            // Strips a prefix such as "data:image/png;base64," by keeping only what follows the
            // first comma; a string with no comma is decoded as raw base64.
            if (dataUrl.contains(",")) {
                base64Data = dataUrl.substring(dataUrl.indexOf(",") + 1)
            }

            val bytes = Base64.decode(base64Data, Base64.DEFAULT)

            val cacheDir = context.cacheDir
            // The millisecond timestamp gives each copy its own file, and the shared prefix is
            // what cleanup matches on.
            val imageFile = File(cacheDir, "clipboard_image_${System.currentTimeMillis()}.png")

            FileOutputStream(imageFile).use { fos ->
                fos.write(bytes)
            }

            val authority = "${context.packageName}.fileprovider"
            val imageUri: Uri = FileProvider.getUriForFile(context, authority, imageFile)

            val clipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newUri(context.contentResolver, "Image", imageUri)
            clipboardManager.setPrimaryClip(clip)

            // Runs after the new clip is set, so the new file counts among the newest ten kept.
            cleanupOldCachedImages(cacheDir)

            call.resolve()
        } catch (e: Exception) {
            call.reject("Failed to copy image: ${e.message}", e)
        }
    }

    private fun cleanupOldCachedImages(cacheDir: File) {
        try {
            val clipboardImages = cacheDir.listFiles { file ->
                file.name.startsWith("clipboard_image_")
            }?.sortedByDescending { it.lastModified() }

            // With the list sorted newest first, dropping ten leaves the eleventh and older; for
            // example, 13 files means 3 are deleted. Failed deletes are not checked.
            if (clipboardImages != null && clipboardImages.size > 10) {
                clipboardImages.drop(10).forEach { it.delete() }
            }
        } catch (e: Exception) {
            // Ignore cleanup errors
        }
    }
}
