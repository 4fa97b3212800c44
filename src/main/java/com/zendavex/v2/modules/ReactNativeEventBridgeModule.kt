/*
 * A React Native native module named ReactNativeEventBridge that lets JS reach MainActivity, which
 * switches between a Capacitor view and React Native. JS calls forward events, view switches and
 * current-view queries to the activity. When the current activity isn't a MainActivity, each of
 * these calls rejects its promise and reports a diagnostic. sendEventToReactNative carries events
 * the other way, through the device event emitter. Each successful lookup registers this module
 * with the activity so the activity can call back into it. The remaining methods trigger haptics
 * and read the bundled web build from assets.
 */
package com.zendavex.v2.modules

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.zendavex.v2.MainActivity
import com.zendavex.v2.haptics.MobileHaptics

class ReactNativeEventBridgeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "RNEventBridge"
    }

    init {
        Log.d(TAG, "ReactNativeEventBridgeModule initialized")
    }

    override fun getName(): String {
        return "ReactNativeEventBridge"
    }

    /**
     * Returns null both when no activity is current and when the current activity is some other
     * type.
     */
    private fun resolveMainActivity(): MainActivity? {
        val activity = reactApplicationContext.currentActivity as? MainActivity
        activity?.setEventBridgeModule(this)
        return activity
    }

    @ReactMethod
    fun sendEvent(eventName: String, data: String, promise: Promise) {
        try {
            val activity = resolveMainActivity()
            if (activity != null) {
                activity.setEventBridgeModule(this)
                // 必须在主线程上执行 UI 操作
                activity.runOnUiThread {
                    // The promise settles only after the activity has handled the event on the UI
                    // thread, and its boolean result decides between resolve and reject.
                    if (activity.receiveEventFromReactNative(eventName, data)) {
                        promise.resolve("Event sent to Capacitor successfully")
                    } else {
                        promise.reject("ERROR", "Not sent successfully")
                    }
                }
            } else {
                Log.e(TAG, "MainActivity not available for sending event to Capacitor. Event name: $eventName")
                // Uses the default ACTIVITY_UNAVAILABLE failure. The diagnostic fires once per
                // process, but the promise is rejected on every call.
                NativeBridgeDiagnostics.report(NativeBridgeDiagnostics.Operation.RN_SEND_EVENT)
                promise.reject("ERROR", "MainActivity not available")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send event to Capacitor: ${e.message}", e)
            promise.reject("ERROR", "Failed to send event to Capacitor: ${e.message}")
        }
    }

    fun sendEventToReactNative(eventName: String, data: String) {
        try {
            // The emitted map carries both eventName and data, and the emitter's own event name is
            // also eventName.
            val eventData = Arguments.createMap().apply {
                putString("eventName", eventName)
                putString("data", data)
            }

            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, eventData)
        } catch (e: Exception) {
            // Failures here are only logged, so callers never learn of them.
            Log.e(TAG, "Failed to send event to React Native: ${e.message}", e)
        }
    }

    @ReactMethod
    fun switchToCapacitor(promise: Promise) {
        try {
            val activity = resolveMainActivity()
            if (activity != null) {
                activity.runOnUiThread {
                    activity.switchToCapacitor()
                }
                // Resolves as soon as the switch is posted, before it runs on the UI thread, so a
                // resolved promise doesn't confirm that the switch took place.
                promise.resolve("Successfully switched to Capacitor")
            } else {
                NativeBridgeDiagnostics.report(NativeBridgeDiagnostics.Operation.RN_SWITCH_TO_CAPACITOR)
                promise.reject("ERROR", "MainActivity not available")
            }
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to switch to Capacitor: ${e.message}")
        }
    }

    @ReactMethod
    fun switchToReactNative(promise: Promise) {
        try {
            val activity = resolveMainActivity()
            if (activity != null) {
                activity.runOnUiThread {
                    activity.switchToReactNative()
                }
                promise.resolve("Successfully switched to React Native")
            } else {
                NativeBridgeDiagnostics.report(NativeBridgeDiagnostics.Operation.RN_SWITCH_TO_REACT_NATIVE)
                promise.reject("ERROR", "MainActivity not available")
            }
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to switch to React Native: ${e.message}")
        }
    }

    @ReactMethod
    fun getCurrentView(promise: Promise) {
        try {
            val activity = resolveMainActivity()
            if (activity != null) {
                // Runs on the calling bridge thread, not the UI thread, and resolves with whatever
                // the activity returns.
                promise.resolve(activity.getCurrentView())
            } else {
                NativeBridgeDiagnostics.report(NativeBridgeDiagnostics.Operation.RN_GET_CURRENT_VIEW)
                promise.reject("ERROR", "MainActivity not available")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get current view: ${e.message}", e)
            promise.reject("ERROR", "Failed to get current view: ${e.message}")
        }
    }

    @ReactMethod
    fun triggerHapticFeedback(kind: String, promise: Promise) {
        // Accepts any current activity, not only MainActivity, and resolves false instead of
        // rejecting when there is none.
        val activity = reactApplicationContext.currentActivity
        if (activity != null) {
            activity.runOnUiThread {
                promise.resolve(MobileHaptics.trigger(activity.window.decorView, kind))
            }
        } else {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun getBundledIndexHtml(promise: Promise) {
        try {
            // Reads the whole file as UTF-8. A missing asset throws, and that rejects the promise.
            val html = reactApplicationContext.assets
                .open("public/index.html")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }

            promise.resolve(html)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read bundled index.html: ${e.message}", e)
            promise.reject("ERROR", "Failed to read bundled index.html: ${e.message}")
        }
    }

    @ReactMethod
    fun getBundledStaticCssAssetPaths(promise: Promise) {
        try {
            // Keeps only .css names, sorted, and a null listing gives an empty array. For example,
            // b.css, a.css and a.map become "/static/css/a.css" and "/static/css/b.css".
            val paths = reactApplicationContext.assets
                .list("public/static/css")
                ?.filter { it.endsWith(".css") }
                ?.sorted()
                ?: emptyList()

            val assetPaths = Arguments.createArray()
            paths.forEach { fileName ->
                assetPaths.pushString("/static/css/$fileName")
            }

            promise.resolve(assetPaths)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to list bundled static CSS files: ${e.message}", e)
            promise.reject("ERROR", "Failed to list bundled static CSS files: ${e.message}")
        }
    }

    /**
     * addListener and removeListeners are no-ops so that a JS NativeEventEmitter built on this
     * module finds the methods it calls.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}
}
