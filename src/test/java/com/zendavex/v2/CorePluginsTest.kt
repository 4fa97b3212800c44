package com.zendavex.v2

import android.content.DialogInterface
import android.content.res.Configuration
import android.view.View
import com.codetrixstudio.capacitor.GoogleAuth.GoogleAuth
import com.getcapacitor.JSArray
import com.zendavex.v2.intercom.IntercomPlugin
import com.zendavex.v2.share.TabletSharePlugin
import com.zendavex.v2.shortcuts.ShortcutsPlugin
import com.zendavex.v2.testing.PluginHost
import com.zendavex.v2.testing.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CorePluginsTest {
    @Test
    fun bridgeLoadsEachPluginUnderItsName() {
        val host = PluginHost(
            KeyboardPlugin::class.java, AlertPlugin::class.java, ColorModePlugin::class.java,
            SystemThemePlugin::class.java, BadgePlugin::class.java, ScreenshotPlugin::class.java,
            IntercomPlugin::class.java, TabletSharePlugin::class.java, GoogleAuth::class.java,
        )
        for (name in listOf("AndroidKeyboard", "RNAlert", "ColorMode", "SystemTheme", "Badge", "Screenshot",
                "Intercom", "TabletShare", "GoogleAuth")) {
            assertNotNull(name, host.bridge.getPlugin(name))
        }
    }

    private fun action(title: String, key: String, style: String) = json("title" to title, "key" to key, "style" to style)

    @Test
    fun alertGivesEachStyleItsButtonAndListsSeveralPositives() {
        val host = PluginHost(AlertPlugin::class.java)
        val single = host.call("RNAlert", "alert", json("title" to "T", "message" to "M", "actions" to JSArray().apply {
            put(action("Delete", "del", "destructive")); put(action("OK", "ok", "default"))
            put(action("Cancel", "cancel", "cancel")); put(json("title" to "no key", "style" to "default"))
        }))
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals("ok", host.answer(single).data.getString("key"))

        val listed = host.call("RNAlert", "alert", json("actions" to JSArray().apply {
            put(action("A", "a", "default")); put(action("B", "b", "other")); put(action("X", "x", "destructive"))
        }))
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("A", "B"), shadowOf(dialog).items.map { it.toString() })
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        assertEquals("X", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        shadowOf(dialog).clickOnItem(1)
        host.idle()
        assertEquals("b", host.answer(listed).data.getString("key"))
    }

    @Test
    fun badgeCountStaysAtZeroOrAbove() {
        val host = PluginHost(BadgePlugin::class.java)
        fun count() = host.answer(host.call("Badge", "get")).data.getInteger("count")
        host.call("Badge", "set", json("count" to 2))
        host.call("Badge", "increment")
        assertEquals(3, count())
        repeat(4) { host.call("Badge", "decrement") }
        assertEquals(0, count())
        host.call("Badge", "set", json("count" to 5))
        host.call("Badge", "clear")
        assertEquals(0, count())
        host.call("Badge", "set", json("count" to 5))
        host.call("Badge", "set")
        assertEquals(0, count())
    }

    @Test
    fun colorModeIsReadAndSetThroughCalls() {
        val host = PluginHost(ColorModePlugin::class.java)
        assertEquals("system", host.answer(host.call("ColorMode", "getColorMode")).data.getString("mode"))
        assertTrue(host.answer(host.call("ColorMode", "setColorMode", json("mode" to "dark"))).success)
        assertEquals("dark", host.answer(host.call("ColorMode", "getColorMode")).data.getString("mode"))
        assertEquals(ColorMode.Mode.DARK, ColorMode(host.activity).read())
    }

    @Test
    fun systemThemeReportsOnlyADarkLightFlip() {
        val host = PluginHost(SystemThemePlugin::class.java)
        val events = host.call("SystemTheme", "addListener", json("eventName" to "systemThemeChanged"))
        val night = Configuration(host.activity.resources.configuration).apply {
            uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        }
        host.activity.application.onConfigurationChanged(night)
        host.activity.application.onConfigurationChanged(night)
        assertEquals(listOf(true), events.map { it.data.getBoolean("isDark") })
    }

    @Test
    fun shareEventWaitsForTheFirstListenerOnly() {
        val host = PluginHost(TabletSharePlugin::class.java)
        host.plugin<TabletSharePlugin>("TabletShare").sendShareEvent("shared text")
        val first = host.call("TabletShare", "addListener", json("eventName" to "shareReceived"))
        assertEquals("shared text", first.single().data.getString("text"))
        assertTrue(host.call("TabletShare", "addListener", json("eventName" to "shareReceived")).isEmpty())
    }

    @Test
    fun shortcutsQueuedBeforeLoadReachTheLaterListenerInOrder() {
        ShortcutsPlugin.performShortcutAction("search")
        ShortcutsPlugin.performShortcutAction(" ")
        ShortcutsPlugin.performShortcutAction("add")
        val host = PluginHost(ShortcutsPlugin::class.java)
        val listener = host.call("RNShortcuts", "addListener", json("eventName" to "shortcutAction"))
        ShortcutsPlugin.performShortcutAction("practice")
        assertEquals(listOf("search", "add", "practice"), listener.map { it.data.getString("type") })
        assertFalse(listener.any { !it.success })
    }
}
