package com.zendavex.v2.mobilejsupdater

import android.content.Context
import org.json.JSONArray

/**
 * Entry point for code that has only a Context: writes through [AndroidJsUpdateLogger] and reads
 * back the kept entries for the plugin's getNativeLogs.
 */
object JsUpdateLogger {
    fun log(context: Context, event: String, data: Map<String, Any?> = emptyMap()) {
        // Builds a new AndroidJsUpdateLogger on each call; nothing is kept between calls.
        AndroidJsUpdateLogger(context).log(event, data)
    }

    fun entries(context: Context): JSONArray =
        LogStore.entries(
            context.applicationContext.getSharedPreferences(
                "mobile_js_updater_native_logs",
                Context.MODE_PRIVATE,
            )
        )
}
