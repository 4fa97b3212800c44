/*
 * A React Native view that is a WebView serving bundled app assets and telling JS when a page has
 * loaded. Every request goes first to a WebViewAssetLoader mounted on /assets/, so URLs under
 * ASSET_BASE_URL are answered from the app's assets. When a page finishes, the client finds the
 * React surface and event dispatcher for this view's id and dispatches a PageLoadedEvent named
 * PAGE_LOADED_EVENT.
 */
package com.zendavex.v2.modules

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event

class AssetLoaderWebView(context: Context) : WebView(context) {

    companion object {
        const val PAGE_LOADED_EVENT = "topPageLoaded"
        const val ASSET_BASE_URL = "https://appassets.androidplatform.net/assets/"
    }

    private val assetLoader: WebViewAssetLoader =
        WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .build()

    init {
        // A color of 0 is fully transparent ARGB, so whatever React draws behind the view shows
        // through.
        setBackgroundColor(0)

        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // A null return lets the WebView load the request itself, which is what happens
                // for URLs the loader doesn't handle.
                return assetLoader.shouldInterceptRequest(request.url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Returns without sending an event when the view isn't hosted in a React context.
                val reactContext = view.context as? ReactContext ?: return
                val surfaceId =
                    UIManagerHelper.getSurfaceId(reactContext)
                val dispatcher =
                    UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)

                dispatcher?.dispatchEvent(PageLoadedEvent(surfaceId, view.id))
            }
        }

        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
        }
    }

    private class PageLoadedEvent(
        surfaceId: Int,
        viewId: Int
    ) : Event<PageLoadedEvent>(surfaceId, viewId) {
        override fun getEventName(): String = PAGE_LOADED_EVENT
    }
}
