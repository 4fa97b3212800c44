/*
 * Robolectric tests of the phone start, where React Native is shown first, run with
 * ShadowLoadingWebView installed. Each test launches through AppStart, drives the React Native
 * side through the ReactNativeEventBridge module with the helpers below, and checks emitted
 * events, the current view, started activities and the last JavaScript run. They cover the splash
 * hold and its ten-second fallback, cold and warm deep links, web links, two-way event relay,
 * status-bar payloads, the back key, the selection menu and the pointer stream.
 */
package com.zendavex.v2

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.core.view.WindowCompat
import com.facebook.react.ReactFragment
import com.facebook.react.bridge.ReadableMap
import com.zendavex.v2.modules.ReactNativeEventBridgeModule
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.testing.AppStart
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
class MainActivityPhoneTest {
    private fun AppStart.rn() = react.getNativeModule("ReactNativeEventBridge") as ReactNativeEventBridgeModule

    /**
     * Sends an event as if it came from React Native, with a fresh Result as the reply target,
     * then idles so its effects land before the caller asserts.
     */
    private fun AppStart.fromReactNative(eventName: String, data: String = ""): AppStart.Result =
        AppStart.Result().also { rn().sendEvent(eventName, data, it); idle() }

    /**
     * dispatchOnPreDraw returns true when a pre-draw listener cancels the draw, which is how the
     * splash stays on screen.
     */
    private fun AppStart.splashKept() = activity.window.decorView.viewTreeObserver.dispatchOnPreDraw()

    /**
     * Returns the name of the newest emitted event and the "data" string inside its payload map.
     */
    private fun AppStart.lastEmitted(): Pair<String, String?> =
        react.emittedEvents.last().let { (name, data) -> name to (data as ReadableMap).getString("data") }

    /**
     * A cold-start link reaches React Native as the initialURL launch option of the fragment
     * tagged "react".
     */
    private fun AppStart.initialUrl(): String? =
        (activity.supportFragmentManager.findFragmentByTag("react") as ReactFragment).requireArguments()
            .getBundle(ReactFragment.ARG_LAUNCH_OPTIONS)!!.getString("initialURL")

    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    private fun share(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    @After
    fun endProcess() = AppStart.freshProcess()

    @Test
    fun phoneStartShowsReactNativeAndKeepsSplashUntilReactNativeShowsCapacitor() {
        val start = AppStart()
        assertEquals("reactNative", start.activity.getCurrentView())
        assertTrue(start.splashKept())
        // The ready event is answered with this text and switches the view; the splash is released
        // only then.
        assertEquals("Event sent to Capacitor successfully", start.fromReactNative("react-native-ui-ready-show-capacitor").value)
        assertEquals("capacitor", start.activity.getCurrentView())
        assertFalse(start.splashKept())
    }

    @Test
    fun phoneStartFallsBackToCapacitorAfterTenSeconds() {
        val start = AppStart()
        // With no ready event, React Native is still shown at 9.8 s; 200 ms later, at 10 s in
        // total, Capacitor takes over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9800))
        assertEquals("reactNative", start.activity.getCurrentView())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("capacitor", start.activity.getCurrentView())
        assertFalse(start.splashKept())
    }

    @Test
    fun sharedTextAndShortcutsReachReactNativeAsDeepLinks() {
        // Shared text is percent-encoded into a share link: the space becomes %20 and & becomes
        // %26, so the text stays one query value.
        assertEquals("zendavex://share?text=a%20b%26c", AppStart(share("a b&c")).initialUrl())
        assertEquals("zendavex://shortcut/daily", AppStart(view("zendavex://shortcut/daily")).initialUrl())

        val start = AppStart()
        start.fromReactNative("react-native-ui-ready-show-capacitor")
        // Once the app is running, links arrive as deep-link events instead, and a share brings
        // React Native back to the front.
        start.newIntent(share("later"))
        assertEquals("deep-link" to "zendavex://share?text=later", start.lastEmitted())
        assertEquals("reactNative", start.activity.getCurrentView())
        start.newIntent(view("zendavex://shortcut/inbox"))
        assertEquals("deep-link" to "zendavex://shortcut/inbox", start.lastEmitted())
    }

    @Test
    fun webLinksStayWithCapacitorOrGoToTheBrowser() {
        val start = AppStart()
        start.fromReactNative("react-native-ui-ready-show-capacitor")
        val emitted = start.react.emittedEvents.size
        // An ordinary web link stays in Capacitor: no event, no view change and no activity
        // started.
        start.newIntent(view("https://notes.example/document/1"))
        assertEquals(emitted, start.react.emittedEvents.size)
        assertEquals("capacitor", start.activity.getCurrentView())
        assertNull(shadowOf(start.activity).nextStartedActivity)

        // A subscribe-on-desktop path instead opens a chooser whose wrapped intent views the same
        // URL, still without an event.
        start.newIntent(view("https://www.notes.example/subscribe-on-desktop"))
        val chooser = shadowOf(start.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val browser = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("https://www.notes.example/subscribe-on-desktop"), browser.data)
        assertEquals(emitted, start.react.emittedEvents.size)
    }

    @Test
    fun eventsRelayBetweenCapacitorAndReactNative() {
        val start = AppStart()
        // From Capacitor to React Native: the call replies with success, and the event is emitted
        // under the same name and data.
        val sent = start.call("CapacitorEventBridge", "sendEventToReactNative",
            JSONObject().put("eventName", "note-saved").put("data", "{\"id\":1}"))
        assertTrue(sent.getBoolean("success"))
        assertEquals("note-saved" to "{\"id\":1}", start.lastEmitted())

        // From React Native to Capacitor: an "rpc" event reaches gigalink-rpc listeners with its
        // payload under data.data.
        val listener = start.listen("CapacitorEventBridge", "gigalink-rpc")
        start.fromReactNative("rpc", "{\"call\":2}")
        val event = start.replies(listener).single()
        assertEquals("{\"call\":2}", event.getJSONObject("data").getString("data"))
    }

    @Test
    fun beautifulQueueBarsTakeValidPayloadsOnly() {
        val start = AppStart()
        val window = start.activity.window
        fun darkIcons() = WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars
        val bars = """{"source":"react-native","isActive":%s,"useDarkStatusBarIcons":%s}"""
        // All three of these are ignored: a non-boolean icon flag, a source other than
        // react-native, and text that is not JSON.
        start.fromReactNative("beautiful-queue-system-bars", bars.format("true", "\"no\""))
        start.fromReactNative("beautiful-queue-system-bars", """{"source":"capacitor","isActive":true,"useDarkStatusBarIcons":false}""")
        start.fromReactNative("beautiful-queue-system-bars", "not json")
        assertTrue(darkIcons())

        // A valid active payload asking for light icons is applied; an inactive one, even with a
        // null flag, brings the dark icons back.
        start.fromReactNative("beautiful-queue-system-bars", bars.format("true", "false"))
        assertFalse(darkIcons())
        start.fromReactNative("beautiful-queue-system-bars", bars.format("false", "null"))
        assertTrue(darkIcons())

        val set = start.call("CapacitorEventBridge", "setBeautifulQueueSystemBars",
            JSONObject().put("isActive", true).put("useDarkStatusBarIcons", false))
        assertTrue(set.getBoolean("success"))
        assertFalse(darkIcons())
    }

    @Test
    fun backKeyAndSelectionMenuReachTheWebApp() {
        val start = AppStart()
        // A back press reaches the web app as JavaScript naming zendavex:back_key.
        start.activity.onBackPressedDispatcher.onBackPressed()
        start.idle()
        assertTrue(start.lastJs!!.contains("zendavex:back_key"))

        start.post("MenuController", "setMenuItems", JSONObject().put("items",
            JSONArray().put(JSONObject().put("title", "Highlight").put("action", "highlight"))))
        start.call("CapacitorEventBridge", "getCurrentView")
        var menu: Menu? = null
        // The test callback adds no items, so the Highlight entry comes from the items set through
        // MenuController.
        start.activity.window.decorView.startActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, m: Menu) = true
            override fun onPrepareActionMode(mode: ActionMode, m: Menu) = false
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
            override fun onDestroyActionMode(mode: ActionMode) {}
        }, ActionMode.TYPE_FLOATING).also { menu = it!!.menu }
        val item = menu!!.getItem(0)
        assertEquals("Highlight", item.title)
        // Choosing the item sends its action to the web app under android:menu_controller:action.
        menu!!.performIdentifierAction(item.itemId, 0)
        start.idle()
        assertTrue(start.lastJs!!.contains("\"android:menu_controller:action\""))
        assertTrue(start.lastJs!!.contains("highlight"))
    }

    @Test
    fun pointerStreamSendsNormalisedCoordinatesAndFreshIds() {
        val start = AppStart()
        start.fromReactNative("react-native-ui-ready-show-capacitor")
        val webView = start.bridge.webView
        // Touches at mid-height and returns the JSON object from the newest script, but only when
        // that script changed and is a native pointer event; otherwise returns null.
        fun touch(action: Int, x: Float): JSONObject? {
            val before = start.lastJs
            val now = SystemClock.uptimeMillis()
            start.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, webView.height / 2f, 0))
            start.idle()
            val js = start.lastJs?.takeIf { it != before && it.contains("capacitor:native_pointer") } ?: return null
            return JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1))
        }
        assertNull(touch(MotionEvent.ACTION_DOWN, 10f))
        start.call("CapacitorEventBridge", "setSendCapacitorNativePointerEventStream", JSONObject().put("enabled", true))

        val down = touch(MotionEvent.ACTION_DOWN, webView.width / 4f)!!
        // A quarter of the width gives clientXPercent 0.25, and a pressed pointer reports buttons
        // 1.
        assertEquals(0.25, down.getDouble("clientXPercent"), 0.01)
        assertEquals(1, down.getInt("pointerId"))
        assertEquals(1, down.getInt("buttons"))
        val up = touch(MotionEvent.ACTION_UP, webView.width * 2f)!!
        // Twice the width is clamped to 1.0; the release keeps the pointer's id and reports no
        // buttons.
        assertEquals(1.0, up.getDouble("clientXPercent"), 0.0)
        assertEquals(1, up.getInt("pointerId"))
        assertEquals(0, up.getInt("buttons"))
        // The next touch-down gets a new id, 2.
        assertEquals(2, touch(MotionEvent.ACTION_DOWN, 0f)!!.getInt("pointerId"))
    }
}
