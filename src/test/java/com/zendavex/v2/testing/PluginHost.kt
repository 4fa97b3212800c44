package com.zendavex.v2.testing

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.getcapacitor.Bridge
import com.getcapacitor.CapConfig
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * Hosts plugins as Capacitor does: a Bridge built while its activity is being created (so activity
 * result launchers register), plugins created and loaded by the Bridge, and calls sent to the
 * methods Capacitor finds on them. Answers are kept by callback id instead of going to JavaScript.
 */
class PluginHost(vararg plugins: Class<out Plugin>) {
    data class Answer(val success: Boolean, val data: JSObject) {
        val message: String? get() = data.getString("message")
    }

    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
    val activity: AppCompatActivity = controller.get()
    val bridge: Bridge
    private val answers = mutableMapOf<String, MutableList<Answer>>()
    private val handler: MessageHandler
    private var nextId = 0

    init {
        activity.setContentView(WebView(activity).apply { id = com.getcapacitor.android.R.id.webview })
        // The device's WebView, as the Bridge checks it; Robolectric names none and has no
        // service-worker controller, which the plugins do not need.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" })
        val config = CapConfig.Builder(activity).setResolveServiceWorkerRequests(false).create()
        bridge = Bridge.Builder(activity).setConfig(config).setPlugins(plugins.toList()).create()
        handler = object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, success: PluginResult?, error: PluginResult?) {
                val data = JSObject((error ?: success)?.toString() ?: "{}")
                answers.getOrPut(call.callbackId) { mutableListOf() }.add(Answer(error == null, data))
                if (!call.isKeptAlive) call.release(bridge)
            }
        }
        controller.start().resume()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Plugin> plugin(name: String): T = bridge.getPlugin(name).instance as T

    /** Calls [method] of plugin [name] with [data] as JavaScript sends it, and gives the list its answers arrive in. */
    fun call(name: String, method: String, data: JSObject = JSObject()): List<Answer> {
        val id = "call${++nextId}"
        val list = answers.getOrPut(id) { mutableListOf() }
        bridge.getPlugin(name).invoke(method, PluginCall(handler, name, id, method, JSObject(data.toString())))
        idle()
        return list
    }

    /** The single answer of a call, waiting up to [seconds] for one that arrives from another thread. */
    fun answer(list: List<Answer>, seconds: Int = 0): Answer {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (list.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        return list.single()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

fun json(vararg pairs: Pair<String, Any?>): JSObject = JSObject().apply { pairs.forEach { put(it.first, it.second) } }
