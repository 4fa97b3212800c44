/*
 * Bridges JavaScript to NativeImageCaptureActivity. captureImages starts the activity, forwarding
 * an optional strings object. The registered callback turns the result into a status plus a list
 * of images, each with its uri, fileName and mimeType. deleteCapturedImages removes the returned
 * files, but only those that resolve inside the capture cache folder.
 */
package com.zendavex.v2.capture

import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.util.Locale

@CapacitorPlugin(name = "NativeImageCapture")
class NativeImageCapturePlugin : Plugin() {
  @PluginMethod
  fun captureImages(call: PluginCall) {
    val activity = activity ?: run {
      call.reject("Activity not available")
      return
    }

    val intent = Intent(activity, NativeImageCaptureActivity::class.java)
    // The object is passed as a JSON string. Without it, the activity uses its default message.
    call.getObject("strings")?.let { strings ->
      intent.putExtra(NativeImageCaptureActivity.EXTRA_UI_STRINGS_JSON, strings.toString())
    }
    // The callback is found by this name, so the name must match handleCaptureImagesResult.
    startActivityForResult(call, intent, "handleCaptureImagesResult")
  }

  @ActivityCallback
  fun handleCaptureImagesResult(call: PluginCall?, result: ActivityResult) {
    if (call == null) {
      return
    }

    val errorMessage = result.data?.getStringExtra(NativeImageCaptureActivity.EXTRA_ERROR_MESSAGE)
    // The error extra is checked before the result code, so every error result rejects. A non-OK
    // result without a message resolves as "cancel".
    if (!errorMessage.isNullOrBlank()) {
      call.reject(errorMessage)
      return
    }

    val response = JSObject()
    val images = JSArray()

    // Cancellation resolves rather than rejects, with an empty images array.
    if (result.resultCode != android.app.Activity.RESULT_OK) {
      response.put("status", "cancel")
      response.put("images", images)
      call.resolve(response)
      return
    }

    // A missing URI list still resolves as "success", with no images.
    result.data?.getStringArrayListExtra(NativeImageCaptureActivity.EXTRA_IMAGE_URIS)?.forEach { uriString ->
      images.put(buildCapturedImage(uriString))
    }

    response.put("status", "success")
    response.put("images", images)
    call.resolve(response)
  }

  @PluginMethod
  fun deleteCapturedImages(call: PluginCall) {
    // A missing array is treated as nothing to delete.
    val uris = call.getArray("uris") ?: run {
      call.resolve()
      return
    }

    for (index in 0 until uris.length()) {
      val uriString = uris.optString(index)
      if (!uriString.isNullOrBlank()) {
        deleteCapturedImage(uriString)
      }
    }

    call.resolve()
  }

  private fun buildCapturedImage(uriString: String): JSObject {
    val uri = Uri.parse(uriString)
    // For a URI ending in "native_image_capture_scanner_123_2.jpg", fileName is that last segment
    // and extension is "jpg". A missing or blank segment becomes "capture.jpg".
    val fileName = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "capture.jpg"
    val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)

    return JSObject().apply {
      put("uri", uriString)
      put("fileName", fileName)
      put("mimeType", mimeTypeForExtension(extension))
    }
  }

  private fun deleteCapturedImage(uriString: String) {
    val path = Uri.parse(uriString).path ?: return
    val file = File(path)
    val captureDirectory = File(context.cacheDir, "native_image_capture")
    // Canonical paths resolve ".." and symlinks before the prefix test. If either path cannot be
    // resolved, nothing is deleted.
    val allowedRoot = runCatching { captureDirectory.canonicalPath }.getOrNull() ?: return
    val canonicalFilePath = runCatching { file.canonicalPath }.getOrNull() ?: return
    // Only delete files that live inside the capture cache directory.
    if (canonicalFilePath != allowedRoot && !canonicalFilePath.startsWith(allowedRoot + File.separator)) {
      return
    }

    file.delete()
  }

  /**
   * jpg and jpeg are fixed. Other extensions go to the platform table. If the table has no entry,
   * a blank extension becomes image/jpeg and, for example, "heic" becomes "image/heic".
   */
  private fun mimeTypeForExtension(extension: String): String {
    return when (extension) {
      "jpg", "jpeg" -> "image/jpeg"
      else ->
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
          ?: if (extension.isBlank()) "image/jpeg" else "image/$extension"
    }
  }
}
