package com.zendavex.v2.testing

import android.content.Intent
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.getcapacitor.Bridge
import com.zendavex.v2.CapacitorFragment
import com.zendavex.v2.MainActivity
import com.zendavex.v2.host.AndroidKeyStoreStandIn
import com.zendavex.v2.host.webkit.ShadowWebViewCompat
import com.zendavex.v2.host.webkit.WebViewStandIn
import com.zendavex.v2.shortcuts.ShortcutsPlugin
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts MainActivity as the launcher (or another app's intent) does, and acts as its pages. */
class AppStart(intent: Intent? = null) {
    /**
     * The app is the same across starts in one test, so its statics outlive an AppStart; see
     * freshProcess.
     */
    val app = RuntimeEnvironment.getApplication()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    private val page = ShadowWebViewCompat.ReplyProxy()
    private var nextCallbackId = 1

    init {
        AndroidKeyStoreStandIn.install()
        WebViewStandIn.install()
        val launch = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A caller's intent is always aimed at MainActivity, whatever component it named before.
        launch.setClassName(app, MainActivity::class.java.name)
        // Cleared before setup, so the new activity's Capacitor bridge makes and keeps a fresh
        // ShortcutsPlugin.
        freshProcess()
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        activity = controller.get()
        // A frame, so the views are laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Capacitor keeps the page's reply proxy only once its first message has been handled.
        post("WebView", "getServerBasePath")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    val capacitor get() = activity.supportFragmentManager.findFragmentByTag("capacitor") as CapacitorFragment
    val bridge: Bridge get() = capacitor.bridge!!
    val lastJs: String? get() = shadowOf(bridge.webView).lastEvaluatedJavascript

    /** React Native's side: the running instance's context (emitted events, native modules). */
    val react: ReactContext get() = (app as ReactApplication).reactHost.currentReactContext!!

    fun newIntent(intent: Intent) {
        controller.newIntent(intent)
        idle()
    }

    /** Calls a plugin method as the web app does; returns the callback id its replies carry. */
    fun post(pluginId: String, method: String, options: JSONObject = JSONObject()): String {
        // Ids start at "1" for every AppStart and grow per post, so replies(id) picks out one
        // call's answers.
        val callbackId = "${nextCallbackId++}"
        val message = JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", method).put("options", options)
        ShadowWebViewCompat.postWebMessage(bridge.webView, "androidBridge", message.toString(), bridge.localUrl, page)
        return callbackId
    }

    /** Replies to the page for one callback id, waiting up to 5 s for at least `count` of them. */
    fun replies(callbackId: String, count: Int = 1): List<JSONObject> {
        // Plugins may answer from other threads, so this polls: run the main looper, read under
        // the proxy's lock, sleep 10 ms.
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            idle()
            val found = synchronized(page.replies) { page.replies.map(::JSONObject) }
                .filter { it.getString("callbackId") == callbackId }
            // At the deadline the replies found so far come back even if fewer than count, so
            // callers must check the size.
            if (found.size >= count || System.currentTimeMillis() > deadline) return found
            Thread.sleep(10)
        }
    }

    /**
     * single() fails when nothing came within 5 s or the method answered more than once.
     */
    fun call(pluginId: String, method: String, options: JSONObject = JSONObject()): JSONObject =
        replies(post(pluginId, method, options)).single()

    /** A listener as the web app adds it; read what it got with replies(id, n). */
    fun listen(pluginId: String, eventName: String): String =
        post(pluginId, "addListener", JSONObject().put("eventName", eventName))
            .also { call("WebView", "getServerBasePath") } // plugin calls run in order: the listener is in place

    companion object {
        /**
         * Each start is a new process: ShortcutsPlugin keeps its instance in a static, which a
         * test clears before and after it runs (@After) so no other test sees a stale plugin.
         */
        fun freshProcess() {
            // Reflection by field name: renaming ShortcutsPlugin.instance makes this throw
            // NoSuchFieldException.
            ShortcutsPlugin::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Keeps only the latest outcome; a resolve and a reject may both be recorded, and a null
     * message reads "code: null".
     */
    class Result : Promise {
        var value: Any? = null
        var error: String? = null

        override fun resolve(value: Any?) {
            this.value = value
        }

        override fun reject(code: String, message: String?) {
            error = "$code: $message"
        }
    }
}

/** The data of a reply that resolved (empty when it carries none); fails the test when it rejected. */
fun JSONObject.resolved(): JSONObject =
    also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data") ?: JSONObject()

/** The message of a reply that rejected; fails the test when it resolved. */
fun JSONObject.rejected(): String =
    also { assertFalse(it.toString(), it.getBoolean("success")) }.getJSONObject("error").getString("message")
