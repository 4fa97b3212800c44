/*
 * Stores native updater log events in a private shared-preferences file, handing each event and
 * its data to LogStore.
 */
package com.zendavex.v2.mobilejsupdater

import android.content.Context
import android.content.SharedPreferences

class AndroidJsUpdateLogger(context: Context) : JsUpdateLoggerSink {
  private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
    "mobile_js_updater_native_logs",
    Context.MODE_PRIVATE,
  )

  override fun log(event: String, data: Map<String, *>) {
    LogStore.add(prefs, event, data)
  }
}
