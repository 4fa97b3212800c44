/*
 * Forwards shared text to the web layer as a "shareReceived" event, which is retained until a
 * listener consumes it.
 */
package com.zendavex.v2.share

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "TabletShare")
class TabletSharePlugin : Plugin() {
    fun sendShareEvent(text: String) {
        val data = JSObject().put("text", text)
        notifyListeners("shareReceived", data, true)
    }
}
