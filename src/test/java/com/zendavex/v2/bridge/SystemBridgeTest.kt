/*
 * Checks the smaller system plugins through the bridge: keyboard events and the input method,
 * native alerts, the text-selection menu, color mode, system theme and the app badge. Calls that
 * resolve nothing go through send, so the posted call has run before the test reads its effect.
 * Keyboard and theme events are produced by dispatching insets, writing secure settings or
 * changing the configuration, then read back through listen and replies. selectionMenu opens a
 * floating action mode on the window's decor view so the menu the plugin shapes can be read.
 */
package com.zendavex.v2.bridge

import android.content.DialogInterface
import android.provider.Settings
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.zendavex.v2.ColorMode
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.testing.AppStart
import com.zendavex.v2.testing.resolved
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
class SystemBridgeTest {
    private val start = AppStart()

    @After
    fun endProcess() = AppStart.freshProcess()

    /** A call whose method resolves nothing (RETURN_NONE); the next call runs after it. */
    private fun send(pluginId: String, method: String, options: JSONObject = JSONObject()) {
        start.post(pluginId, method, options)
        start.call("WebView", "getServerBasePath")
    }

    /** The titles of the text-selection menu the WebView would show, with its own "Copy" item. */
    private fun selectionMenu(): List<String> {
        // Filled from the mode that startActionMode returns.
        var menu: Menu? = null
        start.activity.window.decorView.startActionMode(object : ActionMode.Callback {
            // Adds the WebView's own Copy item, so tests can see whether the plugin keeps, extends
            // or hides it.
            override fun onCreateActionMode(mode: ActionMode, m: Menu) = m.add("Copy").let { true }
            override fun onPrepareActionMode(mode: ActionMode, m: Menu) = false
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
            override fun onDestroyActionMode(mode: ActionMode) {}
        }, ActionMode.TYPE_FLOATING).also { menu = it!!.menu }
        return (0 until menu!!.size()).map { menu!!.getItem(it).title.toString() }
    }

    private fun badge() = start.call("Badge", "get").resolved().getInt("count")

    @Test
    fun keyboardChangedReportsTheKeyboardTheWindowMakesRoomFor() {
        val listener = start.listen("AndroidKeyboard", "keyboardChanged")
        // Insets with a keyboard of 300 at the bottom, marked visible.
        val ime = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .setVisible(WindowInsetsCompat.Type.ime(), true).build()
        ViewCompat.dispatchApplyWindowInsets(start.activity.window.decorView, ime)
        val event = start.replies(listener).single().resolved()
        assertEquals(300.0, event.getDouble("keyboardHeight"), 0.0)
        assertTrue(event.getBoolean("keyboardVisible"))
        // keyboardExternal is false for a keyboard given by these insets.
        assertFalse(event.getBoolean("keyboardExternal"))
    }

    @Test
    fun keyboardTypeChangedFollowsTheDefaultInputMethod() {
        val listener = start.listen("AndroidKeyboard", "keyboardTypeChanged")
        // Writing the secure setting is what fires the listener.
        Settings.Secure.putString(start.activity.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "org.ime/.Ime")
        val event = start.replies(listener).single()
        assertTrue(event.getBoolean("success"))
        // The event only signals success and carries no data.
        assertFalse(event.has("data"))
    }

    @Test
    fun getCurrentKeyboardPackageIdGivesTheDefaultInputMethod() {
        Settings.Secure.putString(start.activity.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "org.ime/.Ime")
        // The full component string is returned, unchanged, under type.
        assertEquals("org.ime/.Ime", start.call("AndroidKeyboard", "getCurrentKeyboardPackageId").resolved().getString("type"))
    }

    @Test
    fun alertResolvesWithTheKeyOfTheButtonTapped() {
        fun action(title: String, key: String, style: String) = JSONObject().put("title", title).put("key", key).put("style", style)
        // Style decides the button: default goes to positive, cancel to neutral and destructive to
        // negative, as the checks below show.
        val id = start.post("RNAlert", "alert", JSONObject().put("title", "Delete note?").put("message", "It cannot be undone.")
            .put("actions", JSONArray().put(action("Keep", "keep", "default")).put(action("Delete", "delete", "destructive"))
                .put(action("Later", "later", "cancel"))))
        start.call("WebView", "getServerBasePath")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Keep", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text)
        // Tapping the destructive button resolves with its key.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("delete", start.replies(id).single().resolved().getString("key"))

        // Several positive actions are listed as items, with no positive button.
        val listed = start.post("RNAlert", "alert", JSONObject().put("message", "Move to").put("actions", JSONArray()
            .put(action("A", "a", "default")).put(action("B", "b", "other")).put(action("X", "x", "destructive"))))
        start.call("WebView", "getServerBasePath")
        val list = ShadowAlertDialog.getLatestAlertDialog()
        // Both default and other count as positive actions here, so A and B become list items in
        // order, the positive button is hidden and the destructive X stays the negative button.
        assertEquals(listOf("A", "B"), shadowOf(list).items.map { it.toString() })
        assertTrue(list.listView.isShown)
        assertEquals(View.GONE, list.getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        assertEquals("X", list.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // Picking the second item resolves with its key, b.
        shadowOf(list).clickOnItem(1)
        assertEquals("b", start.replies(listed).single().resolved().getString("key"))

        // Without actions the dialog shows the message alone.
        start.post("RNAlert", "alert", JSONObject().put("title", "Saved").put("message", "Your note is saved."))
        start.call("WebView", "getServerBasePath")
        assertEquals("Your note is saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun hideAllMenuItemsLeavesTheSelectionMenuEmpty() {
        send("MenuController", "setMenuItems", JSONObject().put("items", JSONArray()
            .put(JSONObject().put("title", "Highlight").put("action", "highlight"))
            .put(JSONObject().put("title", "Define").put("action", "define"))))
        // Set items follow the WebView's Copy item, in the order given.
        assertEquals(listOf("Copy", "Highlight", "Define"), selectionMenu())
        send("MenuController", "hideAllMenuItems")
        // hideAllMenuItems removes Copy too.
        assertEquals(emptyList<String>(), selectionMenu())
    }

    @Test
    fun clearMenuItemsGivesBackTheWebViewsOwnMenu() {
        send("MenuController", "hideAllMenuItems")
        // clearMenuItems undoes the hiding.
        send("MenuController", "clearMenuItems")
        assertEquals(listOf("Copy"), selectionMenu())
        // Without items, as with none.
        send("MenuController", "setMenuItems")
        assertEquals(listOf("Copy"), selectionMenu())
    }

    @Test
    fun getColorModeIsSystemUntilTheUserChoosesOne() {
        // Nothing is stored in a fresh process, so the mode reads as system.
        assertEquals("system", start.call("ColorMode", "getColorMode").resolved().getString("mode"))
    }

    @Test
    fun setColorModeKeepsTheChoiceForTheNextStart() {
        assertTrue(start.call("ColorMode", "setColorMode", JSONObject().put("mode", "dark")).getBoolean("success"))
        // Reading back through a new ColorMode on the application shows the choice was stored
        // outside the plugin.
        assertEquals(ColorMode.Mode.DARK, ColorMode(start.app).read())
    }

    @Test
    fun getSystemThemeReadsTheActivitysNightMode() {
        RuntimeEnvironment.setQualifiers("+night")
        // The configuration change makes the activity take the night qualifier before the plugin
        // is asked.
        start.controller.configurationChange()
        assertTrue(start.call("SystemTheme", "getSystemTheme").resolved().getBoolean("isDark"))
    }

    @Test
    fun systemThemeChangedFiresWhenTheSystemTurnsDark() {
        val listener = start.listen("SystemTheme", "systemThemeChanged")
        RuntimeEnvironment.setQualifiers("+night")
        // Only a flip is reported: the same dark configuration again sends nothing.
        repeat(2) { start.app.onConfigurationChanged(start.app.resources.configuration) }
        assertTrue(start.replies(listener).single().resolved().getBoolean("isDark"))
    }

    @Test
    fun badgeCountIsSetStepsByOneStoppingAtZeroAndClears() {
        assertEquals(0, badge())
        // set, increment, decrement and clear resolve nothing, so they go through send, while get
        // is read with call.
        send("Badge", "set", JSONObject().put("count", 2))
        send("Badge", "increment")
        assertEquals(3, badge())
        // Four decrements from 3 go to 2, 1 and 0, then stay at 0.
        repeat(4) { send("Badge", "decrement") }
        assertEquals(0, badge())
        send("Badge", "set", JSONObject().put("count", 4))
        // clear takes 4 straight to 0.
        send("Badge", "clear")
        assertEquals(0, badge())
    }
}
