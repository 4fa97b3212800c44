/*
 * Lets the web layer save an existing file to a place the user picks. saveFile checks its
 * arguments and opens the system create-document picker. When the picker returns, saveFileResult
 * copies the bytes from sourceUri into the chosen document and resolves the call with that
 * document's URI.
 */
package com.zendavex.v2.export

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

@CapacitorPlugin(name = "AndroidFileSave")
class AndroidFileSavePlugin : Plugin() {
  @PluginMethod
  fun saveFile(call: PluginCall) {
    val fileName = call.getString("fileName") ?: return call.reject("fileName is required")
    // sourceUri is only checked here and not kept, because the callback reads it again from the
    // same call; checking it first avoids opening the picker for a save that cannot succeed.
    call.getString("sourceUri") ?: return call.reject("sourceUri is required")
    val mimeType = call.getString("mimeType")?.takeIf { it.isNotBlank() } ?: "*/*"

    activity ?: return call.reject("Activity unavailable")

    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = mimeType
      putExtra(Intent.EXTRA_TITLE, fileName)
    }

    // The name must match the callback method, which receives this same call together with the
    // picker's result.
    startActivityForResult(call, intent, "saveFileResult")
  }

  @ActivityCallback
  private fun saveFileResult(call: PluginCall?, result: ActivityResult?) {
    if (call == null) return

    // A null result, or any code other than RESULT_OK such as the user backing out, rejects with
    // "Save canceled".
    if (result == null || result.resultCode != Activity.RESULT_OK) {
      call.reject("Save canceled")
      return
    }

    val outputUri = result.data?.data
      ?: return call.reject("No destination selected")

    val sourceUri = call.getString("sourceUri") ?: return call.reject("sourceUri is required")
    try {
      val parsedSource = Uri.parse(sourceUri)
      val source = openInputStream(parsedSource)
        ?: return call.reject("Failed to open source file")

      // use closes both streams even if copyTo throws, and the catch below turns the exception
      // into a rejection.
      source.use { input ->
        val destination = context.contentResolver.openOutputStream(outputUri)
          ?: return call.reject("Failed to open destination file")

        destination.use { output ->
          input.copyTo(output)
        }
      }

      val response = JSObject().apply {
        put("uri", outputUri.toString())
      }

      call.resolve(response)
    } catch (error: Exception) {
      call.reject("Failed to save file: ${error.message}", error)
    }
  }

  private fun openInputStream(uri: Uri): InputStream? {
    // Paths with the file scheme are opened directly; every other scheme goes through the content
    // resolver. A file URI without a path yields null.
    return if (uri.scheme == "file") {
      val filePath = uri.path ?: return null
      FileInputStream(File(filePath))
    } else {
      context.contentResolver.openInputStream(uri)
    }
  }
}
