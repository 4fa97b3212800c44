/*
 * Exposes AssetLoaderWebView to React Native under the name AssetLoaderWebView. It maps the html
 * and nativeBackgroundColor props onto the view and the page-loaded event onto an onPageLoaded
 * callback. Each mounted component gets a new view from createViewInstance, and the ReactProp
 * setters apply the props to it.
 */
package com.zendavex.v2.modules

import android.graphics.Color
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class AssetLoaderWebViewManager(
    private val reactContext: ReactApplicationContext
) : SimpleViewManager<AssetLoaderWebView>() {

    override fun getName(): String = "AssetLoaderWebView"

    override fun createViewInstance(context: ThemedReactContext): AssetLoaderWebView {
        return AssetLoaderWebView(context)
    }

    /**
     * JS sees AssetLoaderWebView.PAGE_LOADED_EVENT as the onPageLoaded prop.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return mapOf(
            AssetLoaderWebView.PAGE_LOADED_EVENT to mapOf("registrationName" to "onPageLoaded")
        )
    }

    @ReactProp(name = "html")
    fun setHtml(view: AssetLoaderWebView, html: String?) {
        // A null html leaves whatever page is already loaded in place.
        if (html == null) return

        // The base URL is ASSET_BASE_URL so relative links in the HTML resolve through the
        // asset loader and the page shares its origin.
        view.loadDataWithBaseURL(
            AssetLoaderWebView.ASSET_BASE_URL,
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    @ReactProp(name = "nativeBackgroundColor")
    fun setNativeBackgroundColor(view: AssetLoaderWebView, nativeBackgroundColor: String?) {
        // Null, "transparent" in any letter case, and any string Color.parseColor rejects, such as
        // "notacolor", all fall back to 0, which is fully transparent. For example, "#FF0000"
        // gives opaque red.
        view.setBackgroundColor(
            if (nativeBackgroundColor == null || nativeBackgroundColor.equals("transparent", ignoreCase = true)) {
                0
            } else {
                try {
                    Color.parseColor(nativeBackgroundColor)
                } catch (_: IllegalArgumentException) {
                    0
                }
            }
        )
    }
}
