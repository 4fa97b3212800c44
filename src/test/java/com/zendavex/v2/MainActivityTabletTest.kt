/*
 * Robolectric tests of the tablet start, selected by the sw600dp qualifier, where the app runs
 * Capacitor alone. They check that no React Native fragment is created, that every listed plugin
 * is registered and the tablet mobile mode is written, and that shared text and shortcuts reach
 * the TabletShare and RNShortcuts listeners. Delivery is checked from cold start, from later
 * intents and, for shortcuts, after the activity is gone.
 */
package com.zendavex.v2

import android.content.Intent
import android.net.Uri
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.shortcuts.ShortcutsPlugin
import com.zendavex.v2.testing.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp", shadows = [ShadowLoadingWebView::class])
class MainActivityTabletTest {
    /**
     * JavaScript names the bridge must resolve; each one is checked with its own name as the
     * failure message.
     */
    private val plugins = listOf(
        "AndroidKeyboard", "RNAlert", "MenuController", "ColorMode", "SystemTheme", "Screenshot", "Widgets",
        "GoogleAuth", "CapacitorEventBridge", "NativeAudioRecorder", "PlayBillingPlugin", "SqliteLite", "Intercom",
        "AndroidFileSave", "TabletShare", "RNShortcuts", "ImageClipboard", "NativeImageCapture", "MobileJsUpdater",
        "Badge", "SyviNor",
    )

    @After
    fun endProcess() = AppStart.freshProcess()

    @Test
    fun tabletStartShowsCapacitorWithEveryPluginAndMobileMode() {
        val start = AppStart()
        assertNull(start.activity.supportFragmentManager.findFragmentByTag("react"))
        assertEquals("capacitor", start.activity.getCurrentView())
        plugins.forEach { assertTrue(it, start.bridge.getPlugin(it) != null) }
        // The last JavaScript run stores the mobile mode in localStorage.
        assertEquals("localStorage.setItem('mobileMode', 'tablet')", start.lastJs)
    }

    @Test
    fun sharedTextIsHandedToTabletShareOnceThePageHasLoaded() {
        val start = AppStart(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "first"))
        // The listener is registered after the cold start, yet it still receives the first text
        // before the second.
        val listener = start.listen("TabletShare", "shareReceived")
        start.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "second"))
        val texts = start.replies(listener, 2).map { it.getJSONObject("data").getString("text") }
        assertEquals(listOf("first", "second"), texts)
        assertNull(start.activity.supportFragmentManager.findFragmentByTag("react"))
    }

    @Test
    fun shortcutsRunInRNShortcutsColdAndWarm() {
        val start = AppStart(Intent(Intent.ACTION_VIEW, Uri.parse("zendavex://shortcut/daily")))
        val listener = start.listen("RNShortcuts", "shortcutAction")
        ShortcutsPlugin.performShortcutAction(" ") // a blank type is dropped
        start.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zendavex://shortcut/inbox")))
        // replies(listener, 2) collects two events: the cold-start shortcut, then the warm one;
        // the blank type sent between them adds none.
        val types = start.replies(listener, 2).map { it.getJSONObject("data").getString("type") }
        assertEquals(listOf("daily", "inbox"), types)

        // An action that comes while no activity runs waits for the next one's plugin.
        start.controller.pause().stop().destroy()
        ShortcutsPlugin.performShortcutAction("search")
        // single() also checks that the stored action is delivered only once.
        val next = AppStart()
        assertEquals("search", next.replies(next.listen("RNShortcuts", "shortcutAction")).single().getJSONObject("data").getString("type"))
    }
}
