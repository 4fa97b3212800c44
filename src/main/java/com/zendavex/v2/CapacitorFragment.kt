/*
 * Hosts the Capacitor web view as a fragment. A fixed list of native plugins is registered at
 * construction, before any lifecycle callback runs. The WebView's timers are resumed on view
 * creation, on resume and when visibility changes while resumed, and they are paused on destroy.
 * Intents and configuration changes are forwarded to the bridge. D-pad arrow presses become window
 * events for the page, and all other keys go to the WebView. dispatchKeyEvent and onNewIntent are
 * plain methods, not overrides, so the host must call them itself.
 */
package com.zendavex.v2

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.codetrixstudio.capacitor.GoogleAuth.GoogleAuth
import com.getcapacitor.Bridge
import com.zendavex.v2.capacitor.AudioRecorderPlugin
import com.zendavex.v2.capacitor.BridgeFragment
import com.zendavex.v2.capacitor.CapacitorEventBridgePlugin
import com.zendavex.v2.capture.NativeImageCapturePlugin
import com.zendavex.v2.export.AndroidFileSavePlugin
import com.zendavex.v2.intercom.IntercomPlugin
import com.zendavex.v2.mobilejsupdater.MobileJsUpdaterPlugin
import com.zendavex.v2.purchases.PlayBillingPlugin
import com.zendavex.v2.share.TabletSharePlugin
import com.zendavex.v2.shortcuts.ShortcutsPlugin
import com.zendavex.v2.sqlite.SqliteLitePlugin
import com.zendavex.v2.widgets.WidgetsPlugin

class CapacitorFragment : BridgeFragment() {
    companion object {
        /**
         * A "startDir" argument bundle is attached only when startDir is non-null. A fragment made
         * with the default therefore has no arguments at all, and any code reading them must
         * handle a missing bundle.
         */
        fun newInstance(startDir: String? = null): CapacitorFragment {
            val fragment = CapacitorFragment()
            if (startDir != null) {
                val args = Bundle()
                args.putString("startDir", startDir)
                fragment.arguments = args
            }
            return fragment
        }
    }
    /**
     * This runs on every construction, including the no-argument construction used when the system
     * recreates the fragment. The plugin set is therefore the same no matter how the fragment was
     * created.
     */
    init {
        // Register Capacitor plugins so their JS bridges are available
        addPlugin(KeyboardPlugin::class.java)
        addPlugin(AlertPlugin::class.java)
        addPlugin(MenuControllerPlugin::class.java)
        addPlugin(ColorModePlugin::class.java)
        addPlugin(SystemThemePlugin::class.java)
        addPlugin(ScreenshotPlugin::class.java)
        addPlugin(WidgetsPlugin::class.java)
        addPlugin(GoogleAuth::class.java)
        addPlugin(CapacitorEventBridgePlugin::class.java)
        addPlugin(AudioRecorderPlugin::class.java)
        addPlugin(PlayBillingPlugin::class.java)
        addPlugin(SqliteLitePlugin::class.java)
        addPlugin(IntercomPlugin::class.java)
        addPlugin(AndroidFileSavePlugin::class.java)
        addPlugin(TabletSharePlugin::class.java)
        addPlugin(ShortcutsPlugin::class.java)
        addPlugin(ImageClipboardPlugin::class.java)
        addPlugin(NativeImageCapturePlugin::class.java)
        addPlugin(MobileJsUpdaterPlugin::class.java)
        addPlugin(BadgePlugin::class.java)
        addPlugin(SyviNorPlugin::class.java)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resumes the WebView and its timers as soon as the view exists, so page scripts can run
        // before the first onResume.
        bridge?.webView?.apply {
            onResume()
            resumeTimers()
        }
    }
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The visibility hint can change while the fragment is paused. Resuming only when
        // isResumed keeps timers from restarting in that state.
        if (isResumed) {
            bridge?.webView?.apply {
                onResume()
                resumeTimers()
            }
        }
    }
    override fun onResume() {
        super.onResume()
        bridge?.webView?.apply {
            onResume()
            resumeTimers()
        }
    }
    override fun onPause() {
        super.onPause()
    }
    override fun onDestroy() {
        // Timers are paused before super.onDestroy, while the bridge is still reachable.
        // WebView.pauseTimers applies to every WebView in the process, not just this one.
        bridge?.webView?.apply {
            pauseTimers()
            onPause()
        }
        super.onDestroy()
    }
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down and key-up are translated. Other actions, and all non-arrow keys, fall
        // through to the WebView.
        if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
            val direction = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> "ArrowUp"
                KeyEvent.KEYCODE_DPAD_DOWN -> "ArrowDown"
                KeyEvent.KEYCODE_DPAD_LEFT -> "ArrowLeft"
                KeyEvent.KEYCODE_DPAD_RIGHT -> "ArrowRight"
                else -> null
            }
            if (direction != null) {
                val eventName =
                    if (event.action == KeyEvent.ACTION_DOWN) "android:arrow_key_down"
                    else "android:arrow_key_up"
                try {
                    // For example, pressing DPAD_LEFT fires "android:arrow_key_down" with detail
                    // {"direction":"ArrowLeft"}, and releasing it fires "android:arrow_key_up"
                    // with the same detail.
                    val detail = "{\"direction\":\"$direction\"}"
                    bridge?.triggerWindowJSEvent(eventName, detail)
                    // This returns true even when bridge is null. Arrow keys are then reported as
                    // handled and never reach the WebView, unless triggering the event throws.
                    return true
                } catch (_: Exception) { /* ignore */ }
            }
        }
        // Reports false when there is no bridge or WebView, so the caller can fall back to its own
        // key handling.
        return bridge?.webView?.dispatchKeyEvent(event) ?: false
    }
    fun onNewIntent(intent: Intent) {
        bridge?.onNewIntent(intent)
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        bridge?.onConfigurationChanged(newConfig)
    }
    override fun getBridge(): Bridge? = bridge
}
