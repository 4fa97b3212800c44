package com.zendavex.v2.testing

import android.content.pm.PackageInfo
import android.os.Bundle
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Test helper: hosts Capacitor plugins as Capacitor does, in the Bridge a BridgeActivity builds, and
 * calls their methods through Bridge.callPluginMethod (on Capacitor's plugin thread) with PluginCalls
 * whose MessageHandler keeps each reply, instead of posting it to the WebView.
 */
class CapacitorPluginHost(vararg plugins: Class<out Plugin>) : AutoCloseable {
    class HostActivity : BridgeActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            registerPlugins(toRegister)
            // Robolectric's WebView has no service workers (ServiceWorkerController throws).
            config = CapConfig.Builder(this).setResolveServiceWorkerRequests(false).create()
            super.onCreate(savedInstanceState)
        }
    }

    /** One reply to a call: [data] (null if none) when the call resolved, [error] (message, code, data) when it was rejected. */
    data class Reply(val data: JSObject?, val error: JSObject?) {
        fun ok(): JSObject = if (error == null) data ?: JSObject() else throw AssertionError("call rejected: $error")
        fun errorMessage(): String = error?.getString("message") ?: throw AssertionError("call resolved: $data")
    }

    private val controller: ActivityController<HostActivity>
    private val replies = ConcurrentHashMap<String, LinkedBlockingQueue<Reply>>()
    private val handler: MessageHandler
    val bridge: Bridge

    init {
        toRegister = plugins.toList()
        // The device's WebView package, which the Bridge checks for a minimum version.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" })
        controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        bridge = controller.get().bridge
        handler = object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, success: PluginResult?, error: PluginResult?) {
                queue(call.callbackId).add(Reply(success?.let { JSObject(it.toString()) }, error?.let { JSObject(it.toString()) }))
            }
        }
    }

    private fun queue(callbackId: String) = replies.getOrPut(callbackId) { LinkedBlockingQueue() }

    /** Calls [method] of plugin [pluginId] and waits for its first reply. */
    fun call(pluginId: String, method: String, data: JSObject = JSObject()): Reply = next(send(pluginId, method, data))

    /** Starts a call and gives its callback id, whose replies [next] waits for (kept-alive calls reply more than once). */
    fun send(pluginId: String, method: String, data: JSObject = JSObject()): String {
        val callbackId = UUID.randomUUID().toString()
        bridge.callPluginMethod(pluginId, method, PluginCall(handler, pluginId, callbackId, method, data))
        return callbackId
    }

    /** Adds a listener for [eventName] as the web app does; each event arrives as a reply of the returned callback id. */
    fun listen(pluginId: String, eventName: String): String = send(pluginId, "addListener", JSObject().put("eventName", eventName))

    fun next(callbackId: String, timeoutSeconds: Long = 30): Reply =
        queue(callbackId).poll(timeoutSeconds, TimeUnit.SECONDS) ?: throw AssertionError("no reply to $callbackId")

    /** Replies received so far and not yet taken by [next]. */
    fun pending(callbackId: String): List<Reply> = queue(callbackId).toList()

    /** Destroys the activity; the Bridge then calls each plugin's handleOnDestroy. */
    override fun close() {
        controller.pause().stop().destroy()
    }

    private companion object {
        var toRegister: List<Class<out Plugin>> = emptyList()
    }
}
