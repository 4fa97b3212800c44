package com.zendavex.v2

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.zendavex.v2.modules.AssetLoaderWebView
import com.zendavex.v2.modules.AssetLoaderWebViewManager
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.testing.AppStart
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
class ReactNativeModulesTest {
    @After
    fun endProcess() = AppStart.freshProcess()

    @Test
    fun colorModePluginSetsAndGetsTheStoredMode() {
        val start = AppStart()
        val module = start.react.getNativeModule("ColorModePlugin") as ColorModeModule
        module.setColorMode("dark")
        val result = AppStart.Result()
        module.getColorMode(result)
        assertEquals("dark", result.value)
        assertEquals(ColorMode.Mode.DARK, ColorMode(start.app).read())
    }

    @Test
    fun assetLoaderWebViewTakesItsPropsAndReportsPageLoaded() {
        val start = AppStart()
        val host = (start.app as ReactApplication).reactNativeHost
        val reactContext = start.react as ReactApplicationContext
        val manager = host.getPackages().flatMap { it.createViewManagers(reactContext) }
            .single { it.getName() == "AssetLoaderWebView" } as AssetLoaderWebViewManager
        val themed = ThemedReactContext(reactContext, start.activity, "App", 11)
        val view = manager.createView(42, themed, mapOf("html" to "<p>hi</p>", "nativeBackgroundColor" to "#ff0000"))
        val loaded = shadowOf(view).lastLoadDataWithBaseURL
        assertEquals(AssetLoaderWebView.ASSET_BASE_URL to "<p>hi</p>", loaded.baseUrl to loaded.data)
        assertEquals(0xFFFF0000.toInt(), shadowOf(view).backgroundColor)
        manager.updateProperties(view, mapOf("nativeBackgroundColor" to "not a colour", "html" to null))
        assertEquals(0, shadowOf(view).backgroundColor)
        assertEquals("<p>hi</p>", shadowOf(view).lastLoadDataWithBaseURL.data)

        start.idle()
        val event = reactContext.eventDispatcher.dispatchedEvents.single()
        assertEquals(Triple("topPageLoaded", 11, 42), Triple(event.getEventName(), event.surfaceId, event.viewTag))
        assertEquals(mapOf("registrationName" to "onPageLoaded"), manager.getExportedCustomDirectEventTypeConstants()["topPageLoaded"])
    }
}
