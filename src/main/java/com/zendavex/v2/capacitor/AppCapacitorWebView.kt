/*
 * Sets up the app's Capacitor WebView so that pages loaded from file URLs cannot reach other files
 * or origins, and so that the legacy JavaScript bridge cannot be registered.
 */
package com.zendavex.v2.capacitor

import android.content.Context
import android.util.AttributeSet
import com.getcapacitor.CapacitorWebView

class AppCapacitorWebView : CapacitorWebView {
    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : super(context, attrs)

    init {
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
    }

    override fun addJavascriptInterface(
        `object`: Any,
        name: String,
    ) {
        // Throwing here stops the interface from being added under this name, so setup fails at
        // once.
        if (name == "androidBridge") {
            throw IllegalStateException(
                "Refusing the legacy Capacitor bridge; Android System WebView must support WEB_MESSAGE_LISTENER",
            )
        }
        super.addJavascriptInterface(`object`, name)
    }
}
