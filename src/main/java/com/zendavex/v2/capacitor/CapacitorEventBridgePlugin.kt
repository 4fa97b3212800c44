/*
 * Exposes a Capacitor plugin that lets the WebView side drive the host activity, and lets native
 * code push data back to the WebView. From the WebView it can forward events to React Native,
 * switch between the Capacitor and React Native views, style the system bars, toggle a native
 * pointer event stream, trigger haptics, and start or stop a recording foreground service. Most
 * methods cast the host activity to MainActivity; if the cast fails they report to
 * NativeBridgeDiagnostics and reject with "MainActivity not available". View work is posted with
 * runOnUiThread, and in most of those methods the call settles inside the posted block. Starting a
 * recording first goes through the notifications permission alias, and destroying the plugin stops
 * the service.
 */
package com.zendavex.v2.capacitor

import android.Manifest
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.zendavex.v2.MainActivity
import com.zendavex.v2.RecordingForegroundService
import com.zendavex.v2.haptics.MobileHaptics
import com.zendavex.v2.modules.NativeBridgeDiagnostics

/**
 * Registers the plugin as "CapacitorEventBridge" and maps the alias "notifications" to
 * POST_NOTIFICATIONS, so the recording methods below can check and request it by that alias.
 */
@CapacitorPlugin(
    name = "CapacitorEventBridge",
    permissions = [
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
    ],
)
class CapacitorEventBridgePlugin : Plugin() {
    companion object {
        private const val TAG = "CapacitorEventBridge"
    }

    override fun load() {
        super.load()
        Log.d(TAG, "CapacitorEventBridgePlugin loaded")
    }

    /**
     * Plugin method to send an event to React Native immediately.
     */
    @PluginMethod
    fun sendEventToReactNative(call: PluginCall) {
        val eventName = call.getString("eventName")
        val data = call.getString("data")

        // Only eventName is required; a missing data value is forwarded to MainActivity as an
        // empty string.
        if (eventName == null) {
            call.reject("eventName is required")
            return
        }

        try {
            // The as? cast yields null when there is no host activity or it is not a MainActivity,
            // which leads to the report-and-reject branch instead of a ClassCastException.
            val mainActivity = activity as? MainActivity
            if (mainActivity != null) {
                // The call is resolved or rejected only after receiveEventFromCapacitor runs on
                // the UI thread. Exceptions thrown inside this block surface on the main thread,
                // outside the surrounding try/catch.
                mainActivity.runOnUiThread {
                    val success = mainActivity.receiveEventFromCapacitor(eventName, data ?: "")
                    // A false return from MainActivity is reported with the MODULE_UNREGISTERED
                    // failure kind, while a missing activity is reported without one.
                    if (success) {
                        call.resolve()
                    } else {
                        Log.e(TAG, "Failed to send Event to React Native. Data: $data")
                        NativeBridgeDiagnostics.report(
                            NativeBridgeDiagnostics.Operation.CAP_SEND_EVENT,
                            NativeBridgeDiagnostics.Failure.MODULE_UNREGISTERED,
                        )
                        call.reject("MainActivity not available")
                    }
                }
            } else {
                Log.e(TAG, "MainActivity not available for sending event to React Native. Data: $data")
                NativeBridgeDiagnostics.report(NativeBridgeDiagnostics.Operation.CAP_SEND_EVENT)
                call.reject("MainActivity not available")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send event to React Native: ${e.message}. Data: $data", e)
            call.reject("Failed to send event to React Native: ${e.message}")
        }
    }

    @PluginMethod
    fun setBeautifulQueueSystemBars(call: PluginCall) {
        // isActive is mandatory, but the two icon flags may be absent. A missing icon flag is
        // passed on as null rather than defaulted.
        val active = call.getBoolean("isActive")
        if (active == null) {
            call.reject("isActive must be a boolean")
            return
        }
        val useDarkStatusBarIcons = call.getBoolean("useDarkStatusBarIcons")
        val useDarkNavigationBarIcons = call.getBoolean("useDarkNavigationBarIcons")

        val mainActivity = activity as? MainActivity
        if (mainActivity == null) {
            NativeBridgeDiagnostics.report(NativeBridgeDiagnostics.Operation.CAP_SET_QUEUE_SYSTEM_BARS)
            call.reject("MainActivity not available")
            return
        }

        // Here the try/catch sits inside the posted block, so an exception from
        // setBeautifulQueueSystemBars rejects the call instead of escaping on the UI thread.
        mainActivity.runOnUiThread {
            try {
                mainActivity.setBeautifulQueueSystemBars(
                    source = "capacitor",
                    isActive = active,
                    useDarkStatusBarIcons = useDarkStatusBarIcons,
                    useDarkNavigationBarIcons = useDarkNavigationBarIcons,
                )
                call.resolve()
            } catch (error: Exception) {
                Log.e(TAG, "Failed to set Beautiful Queue system bars: ${error.message}", error)
                call.reject("Failed to set Beautiful Queue system bars: ${error.message}")
            }
        }
    }

    /**
     * Send an event to the Capacitor side (WebView)
     * Dispatches 'gigalink-rpc' event to Capacitor listeners
     */
    fun sendEventToCapacitor(data: String?) {
        try {
            val jsObject = JSObject()
            jsObject.put("data", data ?: "")
            this.notifyListeners("gigalink-rpc", jsObject)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send gigalink-rpc event to Capacitor WebView: ${e.message} For data: $data", e)
            throw e
        }
    }

    @PluginMethod
    fun switchToReactNative(call: PluginCall) {
        try {
            val mainActivity = activity as? MainActivity
            if (mainActivity != null) {
                // The view is read before the switch is posted, so the message describes the state
                // at call time. "capacitor" gives "Successfully switched to React Native"; any
                // other value gives "Already in React Native view". The call resolves immediately,
                // before the posted switch has run.
                val currentView = mainActivity.getCurrentView()
                mainActivity.runOnUiThread {
                    mainActivity.switchToReactNative()
                }

                val result = JSObject()
                result.put(
                    "value",
                    if (currentView == "capacitor") {
                        "Successfully switched to React Native"
                    } else {
                        "Already in React Native view"
                    },
                )
                call.resolve(result)
            } else {
                NativeBridgeDiagnostics.report(NativeBridgeDiagnostics.Operation.CAP_SWITCH_TO_REACT_NATIVE)
                call.reject("MainActivity not available")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to switch to React Native: ${e.message}", e)
            call.reject("Failed to switch to React Native: ${e.message}")
        }
    }

    @PluginMethod
    fun switchToCapacitor(call: PluginCall) {
        try {
            val mainActivity = activity as? MainActivity
            if (mainActivity != null) {
                // This uses the same pre-switch read, with "reactNative" selecting the success
                // message. Unlike switchToReactNative, resolve happens inside the UI block, so the
                // promise settles only after switchToCapacitor returns.
                val currentView = mainActivity.getCurrentView()

                val result = JSObject()
                result.put(
                    "value",
                    if (currentView == "reactNative") {
                        "Successfully switched to Capacitor"
                    } else {
                        "Already in Capacitor view"
                    },
                )
                mainActivity.runOnUiThread {
                    mainActivity.switchToCapacitor()
                    call.resolve(result)
                }
            } else {
                NativeBridgeDiagnostics.report(NativeBridgeDiagnostics.Operation.CAP_SWITCH_TO_CAPACITOR)
                call.reject("MainActivity not available")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to switch to Capacitor: ${e.message}", e)
            call.reject("Failed to switch to Capacitor: ${e.message}")
        }
    }

    @PluginMethod
    fun getCurrentView(call: PluginCall) {
        try {
            val mainActivity = activity as? MainActivity
            if (mainActivity != null) {
                // The string from MainActivity is returned unchanged; the switch methods compare
                // it against "capacitor" and "reactNative".
                val currentView = mainActivity.getCurrentView()
                val result = JSObject()
                result.put("value", currentView)
                call.resolve(result)
            } else {
                NativeBridgeDiagnostics.report(NativeBridgeDiagnostics.Operation.CAP_GET_CURRENT_VIEW)
                call.reject("MainActivity not available")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get current view: ${e.message}", e)
            call.reject("Failed to get current view: ${e.message}")
        }
    }

    @PluginMethod
    fun getApplicationId(call: PluginCall) {
        try {
            val result = JSObject()
            // A fixed literal is returned; nothing is read from the context or package manager.
            result.put("applicationId", "com.zendavex.v2")
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get application ID: ${e.message}", e)
            call.reject("Failed to get application ID: ${e.message}")
        }
    }

    @PluginMethod
    fun triggerHapticFeedback(call: PluginCall) {
        val kind = call.getString("kind")
        if (kind == null) {
            call.reject("kind is required")
            return
        }

        // Any activity is accepted here, not only MainActivity. With no activity the call still
        // resolves, with performed set to false, so a missing activity never rejects.
        val currentActivity = activity
        if (currentActivity != null) {
            currentActivity.runOnUiThread {
                val result = JSObject()
                // kind is passed to MobileHaptics.trigger unchanged, and its boolean result
                // becomes performed.
                val performed = MobileHaptics.trigger(currentActivity.window.decorView, kind)
                result.put("performed", performed)
                call.resolve(result)
            }
        } else {
            val result = JSObject()
            result.put("performed", false)
            call.resolve(result)
        }
    }

    @PluginMethod
    fun setSendCapacitorNativePointerEventStream(call: PluginCall) {
        try {
            // A missing enabled value defaults to false and the applied value is echoed back.
            // Unlike the view methods, this runs on the calling thread without runOnUiThread.
            val enabled = call.getBoolean("enabled") ?: false
            val mainActivity = activity as? MainActivity
            if (mainActivity != null) {
                mainActivity.setSendCapacitorNativePointerEventStream(enabled)

                val result = JSObject()
                result.put("enabled", enabled)
                call.resolve(result)
            } else {
                NativeBridgeDiagnostics.report(NativeBridgeDiagnostics.Operation.CAP_SET_POINTER_STREAM)
                call.reject("MainActivity not available")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set native pointer stream: ${e.message}", e)
            call.reject("Failed to set native pointer stream: ${e.message}")
        }
    }

    // MARK: - Recording Live Activity / Foreground Service

    @PluginMethod
    fun startRecordingLiveActivity(call: PluginCall) {
        // When the permission is not granted, the call is handed to the permission flow, which
        // later invokes the callback by its string name. That name must match the
        // @PermissionCallback function below.
        if (getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "startRecordingLiveActivityPermissionCallback")
            return
        }
        startRecordingForegroundService(call)
    }

    @PermissionCallback
    private fun startRecordingLiveActivityPermissionCallback(call: PluginCall) {
        // The permission state is not re-checked here; after the request finishes, the flow
        // continues to the same start path as the already-granted case.
        startRecordingForegroundService(call)
    }

    private fun startRecordingForegroundService(call: PluginCall) {
        try {
            val documentId = call.getString("targetDocumentId")
            // getLong yields null when startedAtMs is absent, so the current time is used instead.
            // A missing targetDocumentId is passed through as null.
            val startedAtMs = call.getLong("startedAtMs")
            RecordingForegroundService.start(
                context = context,
                targetDocumentId = documentId,
                startedAtMs = startedAtMs ?: System.currentTimeMillis(),
            )
            call.resolve()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording foreground service: ${e.message}", e)
            call.reject("Failed to start recording foreground service: ${e.message}")
        }
    }

    @PluginMethod
    fun endRecordingLiveActivity(call: PluginCall) {
        try {
            // stop is called without checking whether a recording was started.
            RecordingForegroundService.stop(context)
            call.resolve()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop recording foreground service: ${e.message}", e)
            call.reject("Failed to stop recording foreground service: ${e.message}")
        }
    }

    /**
     * The recording service is stopped before the base class runs its own destroy handling, so it
     * does not outlive the plugin.
     */
    override fun handleOnDestroy() {
        RecordingForegroundService.stop(context)
        super.handleOnDestroy()
    }
}
