package com.zendavex.v2.testing

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * Hosts plugins as Capacitor does: the Bridge a BridgeActivity builds, with the plugins it creates and
 * loads, and calls sent through Bridge.callPluginMethod (on Capacitor's plugin thread). The
 * MessageHandler keeps each answer by callback id instead of posting it to the WebView.
 */
class PluginHost(vararg plugins: Class<out Plugin>) : AutoCloseable {
    class HostActivity : BridgeActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            intent.getStringArrayExtra(PLUGINS)!!.forEach { registerPlugin(Class.forName(it).asSubclass(Plugin::class.java)) }
            // Robolectric's WebView has no service workers (ServiceWorkerController throws).
            config = CapConfig.Builder(this).setResolveServiceWorkerRequests(false).create()
            super.onCreate(savedInstanceState)
        }
    }

    /** One answer to a call (kept-alive calls such as listeners answer more than once). */
    data class Answer(val success: Boolean, val data: JSObject) {
        /** The reject message; null when the call resolved. */
        val message: String? get() = if (success) null else data.getString("message")

        fun ok(): JSObject = if (success) data else throw AssertionError("call rejected: $message")
    }

    private val controller = Robolectric.buildActivity(HostActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), HostActivity::class.java).putExtra(PLUGINS, plugins.map { it.name }.toTypedArray()))
    private val answers = ConcurrentHashMap<String, MutableList<Answer>>()
    private val handler: MessageHandler
    private var nextId = 0
    val activity: HostActivity
    val bridge: Bridge

    init {
        // The device's WebView package, which the Bridge checks for a minimum version.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" })
        activity = controller.setup().get()
        bridge = activity.bridge
        handler = object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, success: PluginResult?, error: PluginResult?) {
                answers.getOrPut(call.callbackId) { CopyOnWriteArrayList() }
                    .add(Answer(error == null, JSObject((error ?: success)?.toString() ?: "{}")))
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Plugin> plugin(name: String): T = bridge.getPlugin(name).instance as T

    /**
     * Calls [method] of plugin [name] with [data] as JavaScript sends it, returns once the method has run
     * on the plugin thread, and gives the list its answers arrive in.
     */
    fun call(name: String, method: String, data: JSObject = JSObject()): List<Answer> {
        val id = "call${++nextId}"
        val list = answers.getOrPut(id) { CopyOnWriteArrayList() }
        bridge.callPluginMethod(name, method, PluginCall(handler, name, id, method, JSObject(data.toString())))
        val ran = CountDownLatch(1)
        bridge.execute { ran.countDown() }
        // The main looper stays still while the method runs, so nothing on it sees the method half done.
        if (!ran.await(30, TimeUnit.SECONDS)) throw AssertionError("$name.$method did not return")
        idle()
        return list
    }

    /** Adds a listener for [eventName] as the web app does; each event arrives as an answer in the list. */
    fun listen(name: String, eventName: String) = call(name, "addListener", json("eventName" to eventName))

    /** Waits up to [seconds] for [list] to hold [count] answers, including answers from other threads. */
    fun answers(list: List<Answer>, count: Int, seconds: Int = 30): List<Answer> =
        waitFor(seconds, "$count answers") { list.takeIf { it.size >= count } }

    /** The single answer of a call, waiting up to [seconds] for it. */
    fun answer(list: List<Answer>, seconds: Int = 30): Answer = answers(list, 1, seconds).single()

    /** Waits for the permission request of a call, answers each permission with [result], and gives those asked. */
    fun answerPermissions(result: Int): List<String> {
        val request = waitFor(10, "a permission request") { shadowOf(activity).lastRequestedPermission }
        val asked = request.requestedPermissions
        activity.onRequestPermissionsResult(request.requestCode, asked, IntArray(asked.size) { result })
        idle()
        return asked.toList()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T> waitFor(seconds: Int, what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            get()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(5)
        }
    }

    /** Destroys the activity; the Bridge then calls each plugin's handleOnDestroy. */
    override fun close() {
        controller.pause().stop().destroy()
    }

    private companion object {
        const val PLUGINS = "plugins"
    }
}

fun json(vararg pairs: Pair<String, Any?>): JSObject = JSObject().apply { pairs.forEach { put(it.first, it.second) } }
