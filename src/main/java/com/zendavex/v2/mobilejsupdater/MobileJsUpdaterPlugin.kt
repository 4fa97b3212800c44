/*
 * Exposes the JS updater to the web layer as a Capacitor plugin named MobileJsUpdater. On load it
 * subscribes to BundleUpdateLifecycle and pushes each state to JavaScript as a stateChanged event,
 * using the same stateResult mapping that getState returns. The other plugin methods delegate to
 * BundleUpdateLifecycle, BundleUpdater, JsUpdateLogger and BundleUpdateRelauncher, and answer each
 * call with a JSObject.
 */
package com.zendavex.v2.mobilejsupdater

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "MobileJsUpdater")
class MobileJsUpdaterPlugin : Plugin() {
    override fun load() {
        super.load()

        // Pushes states as they change, so JavaScript need not poll getState.
        BundleUpdateLifecycle.setListener { state ->
            notifyListeners("stateChanged", stateResult(state))
        }
    }

    @PluginMethod
    fun getState(call: PluginCall) {
        call.resolve(stateResult(BundleUpdateLifecycle.currentState(context)))
    }

    @PluginMethod
    fun getVersionInfo(call: PluginCall) {
        call.resolve(versionInfoResult(BundleUpdater(context).versionInfo()))
    }

    @PluginMethod
    fun getNativeLogs(call: PluginCall) {
        val result = JSObject()
        result.put("logs", JsUpdateLogger.entries(context))
        call.resolve(result)
    }

    @PluginMethod
    fun notifyAppReady(call: PluginCall) {
        BundleUpdateLifecycle.onAppReady(context)
        call.resolve()
    }

    @PluginMethod
    fun setUserId(call: PluginCall) {
        val userId = call.getString("userId")
        val userCreatedAt = call.getLong("userCreatedAt")
        val updater = BundleUpdater(context)
        // The lifecycle hears of a user change only when setUserId returns true and the id is
        // non-empty; a null or empty id still reaches the updater but triggers nothing further.
        if (updater.setUserId(userId, userCreatedAt) &&
            !userId.isNullOrEmpty()
        ) {
            BundleUpdateLifecycle.onUserIdChanged(context)
        }
        call.resolve()
    }

    @PluginMethod
    fun acceptReadyUpdate(call: PluginCall) {
        // Only a missing version rejects the call; every other outcome resolves, with status
        // telling accepted from not_ready.
        val version = call.getString("version") ?: run {
            call.reject("Missing version")
            return
        }
        val result = JSObject()
        if (
            BundleUpdateLifecycle.acceptReadyUpdate(context, version) {
                BundleUpdateRelauncher.relaunch(context)
            }
        ) {
            result.put("status", "accepted")
            call.resolve(result)
        } else {
            result.put("status", "not_ready")
            call.resolve(result)
        }
    }

    /**
     * js_update_ready also carries version, native_required carries nativeVersion, and none
     * carries only the status.
     */
    private fun stateResult(state: MobileJsUpdateUiState): JSObject {
        val result = JSObject()
        when (state) {
            is MobileJsUpdateUiState.JsUpdateReady -> {
                result.put("status", "js_update_ready")
                result.put("version", state.version)
            }

            is MobileJsUpdateUiState.NativeRequired -> {
                result.put("status", "native_required")
                result.put("nativeVersion", state.nativeVersion)
            }

            MobileJsUpdateUiState.None -> {
                result.put("status", "none")
            }
        }
        return result
    }

    private fun versionInfoResult(info: MobileJsVersionInfo): JSObject {
        val result = JSObject()
        result.put("nativeVersion", info.nativeVersion)
        result.put("jsVersion", info.jsVersion)
        return result
    }
}
