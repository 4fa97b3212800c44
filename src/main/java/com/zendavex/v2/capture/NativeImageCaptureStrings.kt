/*
 * Holds the activity's text, read from JSON the plugin forwards. The English default is used
 * whenever the JSON is null or malformed, or lacks a non-blank failedToReadImage value.
 */
package com.zendavex.v2.capture

import org.json.JSONObject

internal data class NativeImageCaptureStrings(
  val failedToReadImage: String
) {
  companion object {
    fun fromJson(json: String?): NativeImageCaptureStrings {
      val root = runCatching { JSONObject(json ?: "") }.getOrNull()
      return NativeImageCaptureStrings(
        failedToReadImage = root?.stringOr(
          "failedToReadImage",
          "Failed to read the selected image."
        ) ?: "Failed to read the selected image."
      )
    }

    private fun JSONObject.stringOr(key: String, fallback: String): String {
      return optString(key).takeIf { it.isNotBlank() } ?: fallback
    }
  }
}
