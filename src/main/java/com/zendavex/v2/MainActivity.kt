/*
 * Hosts a React Native fragment and a Capacitor WebView fragment in one container and decides
 * which one the user sees by setting translationZ, visibility and alpha on their views. On phones
 * React Native starts first behind the splash screen and later sends a ready event that either
 * keeps it in front or switches to Capacitor, with a 10 second timer as fallback; tablets create
 * and show only Capacitor. Incoming intents (web links, widget shortcuts, recording links, shared
 * text) are routed to whichever side handles them, and are held in pending fields until that side
 * exists or has loaded. The activity also relays events in both directions between the two
 * runtimes, keeps the system bar icon appearance in line with the theme and with per-source
 * overrides, and can stream touch pointers into the WebView as normalized window events.
 */
package com.zendavex.v2

import android.annotation.SuppressLint
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseIntArray
import android.view.ActionMode
import android.view.Choreographer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.intSetOf
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.glance.appwidget.GlanceAppWidgetManager
import com.facebook.react.ReactFragment
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.getcapacitor.Bridge
import com.getcapacitor.WebViewListener
import com.zendavex.v2.capacitor.CapacitorEventBridgePlugin
import com.zendavex.v2.mobilejsupdater.BundleUpdateLifecycle
import com.zendavex.v2.mobilejsupdater.BundleUpdateRelauncher
import com.zendavex.v2.mobilejsupdater.BundleUpdater
import com.zendavex.v2.mobilejsupdater.JsUpdateLogger
import com.zendavex.v2.mobilejsupdater.StartupBundleSelection
import com.zendavex.v2.modules.ReactNativeEventBridgeModule
import com.zendavex.v2.share.TabletSharePlugin
import com.zendavex.v2.shortcuts.ShortcutsPlugin
import com.zendavex.v2.widgets.ShortcutsWidgetReceiver
import com.zendavex.v2.widgets.StreakContributionWidgetReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity(), DefaultHardwareBackBtnHandler {
    companion object {
        private const val TAG = "MainActivity"
        private const val FRAGMENT_INIT_DELAY_MS = 100L

        /**
         * Tags let findFragmentByTag pick up fragments the FragmentManager restored after the
         * activity was recreated, so initCapacitor and setupReactNativeFragment reuse them instead
         * of adding a second copy to the container.
         */
        private const val REACT_FRAGMENT_TAG = "react"
        private const val CAPACITOR_FRAGMENT_TAG = "capacitor"
        /**
         * Keys of beautifulQueueSystemBarsBySource. When both are present the React Native entry
         * wins over the Capacitor one. applyBeautifulQueueSystemBars accepts only the React Native
         * key, but setBeautifulQueueSystemBars is public and takes any key.
         */
        private const val BEAUTIFUL_QUEUE_SYSTEM_BARS_REACT_NATIVE_SOURCE = "react-native"
        private const val BEAUTIFUL_QUEUE_SYSTEM_BARS_CAPACITOR_SOURCE = "capacitor"

        // Z-axis values for fragment layering. Assigning distinct depths makes
        // the z-axis layering deterministic independent of which fragment is
        // attached or visible.
        private const val VIEW_Z_FRONT = 10f
        private const val VIEW_Z_BASE = 0f
        private const val VIEW_Z_BACK = -10f
    }

    /**
     * Icon-darkness overrides registered by one source. While no source has an entry, the bar
     * icons follow the dark or light theme instead.
     */
    private data class BeautifulQueueSystemBars(
        val useDarkStatusBarIcons: Boolean,
        val useDarkNavigationBarIcons: Boolean
    )

    /**
     * linkedMapOf keeps insertion order, so values.lastOrNull() in the getter returns the most
     * recently added source. Writing an existing key again replaces its value but keeps its
     * original position in that order.
     */
    private val beautifulQueueSystemBarsBySource = linkedMapOf<String, BeautifulQueueSystemBars>()

    /**
     * Throws if capacitorFragment is null (the !! operator) or if the fragment has not created its
     * bridge yet. Callers check capacitorFragment for null first, but that check alone does not
     * guarantee the bridge exists.
     */
    private val bridge: Bridge
        get() = capacitorFragment!!.bridge ?: throw IllegalStateException("Bridge not initialized")
    private var capacitorFragment: CapacitorFragment? = null
    private var reactFragment: ReactFragment? = null
    private var capacitorEventBridgePlugin: CapacitorEventBridgePlugin? = null
    private var eventBridgeModule: ReactNativeEventBridgeModule? = null
    /**
     * Set once the Capacitor page has loaded. onNewIntent reads it to decide whether tablet shared
     * text can be delivered right away.
     */
    private var capacitorPageLoaded: Boolean = false
    /**
     * Tablet-only shared text waiting for the TabletShare plugin. A newer share overwrites it, and
     * it is cleared only after a successful send.
     */
    private var pendingSharedTextForCapacitor: String? = null
    /**
     * Phone-only share deep link kept until setEventBridgeModule supplies the React Native module.
     */
    private var pendingShareDeepLinkForRn: String? = null
    /**
     * Added to the Capacitor fragment when initCapacitor creates it. Every page load marks the
     * page as loaded and retries delivery of pending tablet share text.
     */
    private val shareWebViewListener = object : WebViewListener() {
        override fun onPageLoaded(webView: WebView) {
            capacitorPageLoaded = true
            flushPendingShareToCapacitor()
        }
    }
    private var colorMode: ColorMode? = null
    /**
     * Holds either "reactNative" or "capacitor". It decides key routing in dispatchKeyEvent,
     * whether pointers are forwarded, and which side onResume restores to the front.
     */
    private var currentViewOnTop = "reactNative"
    private var menuItems: List<MenuControllerPlugin.MenuItem> = mutableListOf()
    private var hideMenuItems = false
    /**
     * Guards setupCapacitorViewAndWebView so the WebView is configured once. It is set inside the
     * posted block, after the WebView settings and pending-intent forwarding.
     */
    private var capacitorViewInitialized = false
    /**
     * Directory of an override JS bundle, or null for the bundled one. Passed to
     * CapacitorFragment.newInstance.
     */
    private var capacitorStartDir: String? = null
    /**
     * Web link intent that arrived before the Capacitor view was ready.
     * setupCapacitorViewAndWebView forwards it once, and a later intent replaces an unforwarded
     * one.
     */
    private var pendingWebIntent: Intent? = null
    /**
     * Becomes true on either React Native ready event or the 10 second fallback. It releases the
     * phone splash screen and cancels the effect of the fallback timer.
     */
    private var reactNativeUiReady = false
    /**
     * null means no deferred Capacitor init is waiting. Otherwise it holds the bringToFront value
     * for the init that onResume runs once fragment state may change again.
     */
    private var pendingCapacitorInitBringToFront: Boolean? = null
    private var isTabletMode: Boolean = false
    /**
     * Pointer forwarding is opt-in through setSendCapacitorNativePointerEventStream. The map turns
     * native pointer ids into JS pointer ids handed out from nextJsPointerId, which starts at 1.
     */
    private var sendCapacitorNativePointerEventStream = false
    private val jsPointerIdMap = SparseIntArray()
    private var nextJsPointerId = 1

    private var initialViewSet = false
    private var initialViewDecision = "capacitor"
    private var initialViewDecisionMade = false
    private var reactNativeStartTime: Long = System.currentTimeMillis()
    /**
     * Either "phone" or "tablet". Set in onCreate before any WebView exists and then written into
     * the web app's localStorage.
     */
    private var detectedMobileMode = "phone"

    private fun detectMobileMode(): String {
        if (DeviceUtils.isTablet(this)) {
            return "tablet"
        } else {
            return "phone"
        }
    }

    /**
     * Writes the mobileMode localStorage key. The value is interpolated into the script unescaped
     * and is always one of the two strings returned by detectMobileMode.
     */
    private fun setMobileModeInWebView(webView: WebView) {
        // Set the detected mobile mode in localStorage for the web app
        val mode = detectedMobileMode
        Log.d(TAG, "Setting mobileMode in WebView: $mode")
        webView.evaluateJavascript("localStorage.setItem('mobileMode', '$mode')", null)
    }

    /**
     * Order matters here: window flags first, then bundle selection, which must precede Capacitor
     * creation, then setContentView before any view lookup, then the fragments, and last the
     * callbacks that are posted to run after the first layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The splash handle is kept so that, on phones only, it can stay on screen until React
        // Native reports ready.
        val splashScreen = installSplashScreen()
        
        // Transparent system bars without enforced contrast scrims
        window.navigationBarColor = Color.TRANSPARENT
        window.statusBarColor = Color.TRANSPARENT
        // Turning off the contrast scrims keeps the transparent bars fully see-through, so the app
        // draws behind them.
        window.isNavigationBarContrastEnforced = false
        window.isStatusBarContrastEnforced = false
        
        // Explicitly disable decorFitsSystemWindows on both the platform and the compat path.
        window.setDecorFitsSystemWindows(false)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        // Ensure it's disabled (redundant but ensures it persists).
        window.setDecorFitsSystemWindows(false)

        // Apply edge-to-edge keyboard coordinator
        EdgeToEdgeKeyboardCoordinator.applyEarlyEdgeToEdge(this)

        // Use SOFT_INPUT_ADJUST_NOTHING so the content view height never changes.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )

        colorMode = ColorMode(this)
        // Override carries the directory of a downloaded bundle, which becomes capacitorStartDir.
        // Bundled leaves it null. Both variants carry currentJsVersion, which is logged and passed
        // to the lifecycle below.
        val bundleSelection = BundleUpdater(this).selectStartupBundle()
        capacitorStartDir = when (bundleSelection) {
            is StartupBundleSelection.Override -> bundleSelection.path
            is StartupBundleSelection.Bundled -> null
        }
        JsUpdateLogger.log(
            this,
            "launch.selected_bundle",
            when (bundleSelection) {
                is StartupBundleSelection.Bundled ->
                    mapOf("kind" to "bundled", "version" to bundleSelection.currentJsVersion)
                is StartupBundleSelection.Override ->
                    mapOf("kind" to "override", "version" to bundleSelection.currentJsVersion)
            }
        )
        // Pairs with onResumed in onResume and onBackgrounded in onPause, which may relaunch the
        // activity onto another bundle.
        BundleUpdateLifecycle.onLaunch(this, bundleSelection.currentJsVersion)
        
        // Detect mobile mode (phone/tablet) based on device type
        detectedMobileMode = detectMobileMode()
        // Fixed for the life of this activity instance. Tablet mode skips React Native entirely,
        // and most routing below branches on it.
        isTabletMode = detectedMobileMode == "tablet"
        
        // Must come before any findViewById, including fragment_container, and before the bar code
        // that works on the decor view.
        setContentView(R.layout.activity_main)

        // On tablets, hide the navigation bar to allow the app's custom nav bar to be visible.
        // On phones, use regular system bars.
        if (isTabletMode) {
            // Hiding the navigation bar also reapplies the icon appearance, so tablets need no
            // separate call to applySystemBarsForCurrentState.
            hideNavigationBar()
        } else {
            applySystemBarsForCurrentState()
        }

        // Log the window configuration after setContentView when the view exists
        dumpWindowConfig("onCreate")
        
        // Apply edge-to-edge insets system - handle consumption on fragment_container
        val fragmentContainer = findViewById<View>(R.id.fragment_container)
        EdgeToEdgeKeyboardCoordinator.setupInsetsConsumption(this, fragmentContainer)
        
        // Debug insets and size logging
        EdgeToEdgeKeyboardCoordinator.setupDebugInsetsAndSizeLogging(this)
        // Adds a global layout listener that puts the bar appearance back whenever a layout pass
        // leaves it out of sync.
        setupSystemBarAppearanceReassertion()

        // Setup height enforcer
        EdgeToEdgeKeyboardCoordinator.setupHeightEnforcer(this)

        // Keep splash screen visible until React Native signals that its UI is ready
        // (phone mode only — tablet mode shows Capacitor directly)
        if (!isTabletMode) {
            // The lambda is checked on each frame, so the splash disappears on the first frame
            // after reactNativeUiReady turns true.
            splashScreen.setKeepOnScreenCondition { !reactNativeUiReady }
        }
        
        Log.d(TAG, "App start - mobileMode=$detectedMobileMode")

        // A cold-start web link that DeepLinkConfig assigns to the browser is opened externally
        // while the activity keeps starting. Any other web link is parked in pendingWebIntent for
        // Capacitor.
        if (isWebUrlIntent(intent)
            && DeepLinkConfig.shouldOpenInBrowser(intent.data?.path)) {
            openInBrowser(intent.data!!)
        } else if (isWebUrlIntent(intent)) {
            pendingWebIntent = intent
        }

        // Shared text is read once. On phones getInitialURLFromIntent turns it into a share deep
        // link, which takes precedence over a shortcut or recording URI in the same intent.
        val initialSharedText = extractSharedText(intent)
        val initialURLFromIntent = getInitialURLFromIntent(intent, initialSharedText)

        // On tablets the shortcut URI never reaches React Native, because the initial URL is used
        // only in the phone branch, so the action runs natively here.
        if (isTabletMode && isWidgetShortcutIntent(intent)) {
            // For a shortcut URI whose path is /abc, lastPathSegment is "abc". An empty or missing
            // id skips the action.
            val shortcutId = intent.data?.lastPathSegment
            if (!shortcutId.isNullOrEmpty()) {
                ShortcutsPlugin.performShortcutAction(shortcutId)
            }
        }

        // On tablets shared text waits in the pending field until shareWebViewListener sees the
        // page load, and Capacitor is created already brought to the front.
        if (isTabletMode) {
            // Tablets show only Capacitor. Shared text is kept until the Capacitor page has
            // loaded and is then delivered via the TabletShare plugin.
            if (initialSharedText != null) {
                pendingSharedTextForCapacitor = initialSharedText
            }
            initCapacitor(bringToFront = true)
        } else {
            // Initialize React Native fragment with initial URL if present (phone mode)
            setupReactNativeFragment(initialURL = initialURLFromIntent)
            // Commits synchronously so the React Native fragment is in the container before
            // initCapacitor adds the Capacitor fragment after it.
            supportFragmentManager.executePendingTransactions()
            // Phone mode still initializes Capacitor eagerly; tablet mode skips this
            // branch entirely.
            initCapacitor()
            // Ensure RN fragment ends up in front after the Capacitor init
            fragmentContainer.post {
                // Runs after the current message, so it lands after the synchronous part of
                // Capacitor setup. This way the React Native view ends up at the front depth even
                // though Capacitor was added later.
                reactFragment?.view?.apply {
                    visibility = View.VISIBLE
                    alpha = 1f
                    translationZ = VIEW_Z_FRONT
                }
            }
        }

        // Applies the bar appearance for the saved color mode, with SYSTEM resolved to dark or
        // light through the current uiMode.
        setupInitialColorMode()

        // In phone mode, handover to Capacitor happens after RN emits ui-ready events.
        // Only do fallback here if something went wrong there. Tablet mode was already handled above.
        if (!isTabletMode) {
            // Runs once after 10000 ms. If neither ready event has arrived by then, it takes the
            // same path as the show-Capacitor event: it releases the splash and brings Capacitor
            // to the front.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!reactNativeUiReady) {
                    Log.w(TAG, "React Native UI not ready after 10 seconds; forcing initialization")
                    markReactNativeVisibleAndSwitchToCapacitor()
                }
            }, 10000)
        }

        // Set up widget previews for Android 15+ (fire-and-forget).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // On API 35 and later, widget previews are published for both widget receivers on the
            // IO dispatcher. A failure is only logged and does not affect startup.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val previewFormats = intSetOf(AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN)
                    val manager = GlanceAppWidgetManager(this@MainActivity)
                    val receivers = listOf(
                        ShortcutsWidgetReceiver::class,
                        StreakContributionWidgetReceiver::class
                    )
                    for (receiverClass in receivers) {
                        manager.setWidgetPreviews(receiverClass, previewFormats)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to set widget previews: ${e.message}")
                }
            }
        }

        // When the back key is pressed, send an event to the web app.
        // Registered after the first layout pass; the callback always consumes back, so the system
        // default back action never runs while it is enabled.
        fragmentContainer.post {
            // Registered with the activity as lifecycle owner and posted until after the first
            // layout. The callback stays enabled, so it always consumes back and the default back
            // action never runs.
            onBackPressedDispatcher.addCallback(this, object :
                    OnBackPressedCallback (
                        true // default to enabled
                    ) {
                override fun handleOnBackPressed() {
                    Log.d(TAG, "handleOnBackPressed: pressed back key")
                    if (capacitorFragment != null) {
                        // Back is handed to the web app as a window event. Nothing is sent while
                        // no Capacitor fragment exists.
                        bridge.triggerWindowJSEvent("zendavex:back_key")
                    }
                }
            })
        }
    }

    /**
     * Regaining focus, for example after a dialog or after a swipe briefly revealed the bars,
     * hides the tablet navigation bar again or reapplies the phone bar appearance.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (isTabletMode) {
                hideNavigationBar()
            } else {
                applySystemBarsForCurrentState()
            }
        }
    }

    /**
     * Hides the navigation bar on tablets to show the app's own navigation bar.
     * Uses edge-to-edge window with hidden navigation but transparent status bar.
     */
    private fun hideNavigationBar() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // With this behavior an edge swipe shows the hidden bar only briefly, and it hides again
        // by itself.
        controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        // Hiding the bar does not set icon colors, so the appearance for the current theme and
        // overrides is applied afterwards.
        applySystemBarsForCurrentState()
    }

    /**
     * Legacy API fallback.
     * Hides navigation bar while keeping status bar visible.
     */
    @Suppress("DEPRECATION")
    private fun hideNavigationBarLegacy() {
        // IMMERSIVE_STICKY together with HIDE_NAVIGATION lets a swipe reveal the navigation bar
        // temporarily. The LAYOUT flags keep the content laid out as if the bar were already
        // hidden.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    }

    /**
     * An explicit saved preference wins. SYSTEM, or a null colorMode before onCreate creates it,
     * falls back to the night bits of the current configuration.
     */
    private fun isDarkThemeActive(): Boolean {
        return when (colorMode?.read()) {
            ColorMode.Mode.DARK -> true
            ColorMode.Mode.LIGHT -> false
            ColorMode.Mode.SYSTEM, null -> isNightMode()
        }
    }

    /**
     * For example, with entries for both capacitor and react-native the React Native one is
     * returned; with only capacitor, that one is returned. The last fallback is reached only for
     * keys outside these two.
     */
    private fun getBeautifulQueueSystemBarsForCurrentState(): BeautifulQueueSystemBars? {
        // Prefer the React Native source, then Capacitor, then whichever source was set last.
        return beautifulQueueSystemBarsBySource[BEAUTIFUL_QUEUE_SYSTEM_BARS_REACT_NATIVE_SOURCE]
            ?: beautifulQueueSystemBarsBySource[BEAUTIFUL_QUEUE_SYSTEM_BARS_CAPACITOR_SOURCE]
            ?: beautifulQueueSystemBarsBySource.values.lastOrNull()
    }

    /**
     * The default argument is evaluated on each call. With an override, the icon flags come from
     * the override and the theme only feeds StatusBarColorManager. Without one,
     * StatusBarColorManager derives everything from the theme.
     */
    private fun applySystemBarsForCurrentState(isDarkTheme: Boolean = isDarkThemeActive()) {
        getBeautifulQueueSystemBarsForCurrentState()?.let { systemBars ->
            StatusBarColorManager.apply(
                this,
                isDarkTheme,
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                systemBars.useDarkStatusBarIcons,
                systemBars.useDarkNavigationBarIcons,
                true
            )
            return
        }

        StatusBarColorManager.apply(this, isDarkTheme)
    }

    /**
     * Computes the appearance the bars should have and compares it with what the window reports.
     * isAppearanceLightStatusBars is true when the icons are dark, so with no override and a dark
     * theme the expected value is false. If the window reports true, this returns false and the
     * listener reapplies.
     */
    private fun systemBarsMatchCurrentState(): Boolean {
        val isDarkTheme = isDarkThemeActive()
        val desiredBeautifulQueueSystemBars = getBeautifulQueueSystemBarsForCurrentState()
        val desiredUseDarkStatusBarIcons =
            desiredBeautifulQueueSystemBars?.useDarkStatusBarIcons ?: !isDarkTheme
        val desiredUseDarkNavigationBarIcons =
            desiredBeautifulQueueSystemBars?.useDarkNavigationBarIcons ?: !isDarkTheme

        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)
        return windowInsetsController.isAppearanceLightStatusBars == desiredUseDarkStatusBarIcons &&
            windowInsetsController.isAppearanceLightNavigationBars == desiredUseDarkNavigationBarIcons
    }

    /**
     * Comparing before applying means most layout passes do nothing. It also prevents a loop where
     * each apply would cause another apply.
     */
    private fun setupSystemBarAppearanceReassertion() {
        // Re-apply the system bar appearance whenever a layout pass leaves it out of sync.
        val rootView = findViewById<View>(android.R.id.content) ?: return
        rootView.viewTreeObserver?.addOnGlobalLayoutListener {
            if (!systemBarsMatchCurrentState()) {
                applySystemBarsForCurrentState()
            }
        }
    }

    /**
     * Applies three times: now, on the next main-loop turn, and after 300 ms. This covers decor
     * changes made by the system after a caller toggles an override.
     */
    private fun applySystemBarsForCurrentStateAfterDecorSettles() {
        applySystemBarsForCurrentState()
        // Re-apply once the decor view has settled.
        window.decorView.post {
            applySystemBarsForCurrentState()
        }
        window.decorView.postDelayed({
            applySystemBarsForCurrentState()
        }, 300)
    }

    /**
     * isActive=false removes the source's entry. Missing flags are resolved at call time and are
     * not updated if the theme changes later. For example, in dark theme with status=true and
     * navigation=null, both become true; with both null, both become false.
     */
    fun setBeautifulQueueSystemBars(
        source: String,
        isActive: Boolean,
        useDarkStatusBarIcons: Boolean? = null,
        useDarkNavigationBarIcons: Boolean? = null
    ) {
        if (isActive) {
            beautifulQueueSystemBarsBySource[source] =
                BeautifulQueueSystemBars(
                    useDarkStatusBarIcons = useDarkStatusBarIcons ?: !isDarkThemeActive(),
                    useDarkNavigationBarIcons = useDarkNavigationBarIcons ?: (useDarkStatusBarIcons ?: !isDarkThemeActive())
                )
        } else {
            beautifulQueueSystemBarsBySource.remove(source)
        }

        applySystemBarsForCurrentStateAfterDecorSettles()
    }

    /**
     * Malformed JSON is logged and the event is ignored, so the bars keep their current state.
     */
    private fun applyBeautifulQueueSystemBars(data: String) {
        val json = try {
            JSONObject(data)
        } catch (error: Exception) {
            Log.w(TAG, "Invalid Beautiful Queue system bars event payload", error)
            return
        }

        // opt returns null for an absent key and JSONObject.NULL for an explicit JSON null. The
        // checks below treat both as "use the default".
        val source = json.opt("source")
        val isActive = json.opt("isActive") as? Boolean
        val useDarkStatusBarIcons = json.opt("useDarkStatusBarIcons")
        val useDarkNavigationBarIcons = json.opt("useDarkNavigationBarIcons")

        // The payload is accepted only when source is exactly the React Native key, isActive is a
        // JSON boolean, and each icon field is absent, null or boolean. For example,
        // "useDarkStatusBarIcons":"yes" rejects the whole event.
        val hasValidPayload = source == BEAUTIFUL_QUEUE_SYSTEM_BARS_REACT_NATIVE_SOURCE &&
            isActive != null &&
            (useDarkStatusBarIcons == null || useDarkStatusBarIcons == JSONObject.NULL || useDarkStatusBarIcons is Boolean) &&
            (useDarkNavigationBarIcons == null || useDarkNavigationBarIcons == JSONObject.NULL || useDarkNavigationBarIcons is Boolean)

        if (!hasValidPayload) {
            Log.w(TAG, "Invalid Beautiful Queue system bars event payload")
            return
        }

        // The as? casts turn JSONObject.NULL into null, so setBeautifulQueueSystemBars applies its
        // theme-based defaults.
        setBeautifulQueueSystemBars(
            source = source as String,
            isActive = isActive,
            useDarkStatusBarIcons = useDarkStatusBarIcons as? Boolean,
            useDarkNavigationBarIcons = useDarkNavigationBarIcons as? Boolean
        )
    }

    /**
     * Checks if the given intent is a widget shortcut intent.
     * These intents have the "zendavex://shortcut/{id}" format.
     */
    private fun isWidgetShortcutIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        val action = intent.action
        val intentUri = intent.data
        // Only the scheme and host are checked. The shortcut id in the path is read later, and an
        // empty id is ignored there.
        return action == Intent.ACTION_VIEW &&
                intentUri != null &&
                intentUri.scheme == "zendavex" &&
                intentUri.host == "shortcut"
    }

    /**
     * Same shape as the shortcut check but with host "recording". On phones these links go to
     * React Native as deep-link events.
     */
    private fun isRecordingDeepLinkIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        val intentUri = intent.data
        return intent.action == Intent.ACTION_VIEW &&
                intentUri != null &&
                intentUri.scheme == "zendavex" &&
                intentUri.host == "recording"
    }

    /**
     * Checks if the given intent is a web URL intent (HTTPS from the app's web domain
     * or one of its subdomains). These intents are forwarded to Capacitor.
     */
    private fun isWebUrlIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        val action = intent.action
        val intentUri = intent.data
        // The host must equal the app's web domain or end with a dot followed by it. A host that
        // only shares the trailing characters, without the dot, does not match.
        return action == Intent.ACTION_VIEW &&
                intentUri != null &&
                intentUri.scheme == "https" &&
                (intentUri.host == "notes.example" || intentUri.host?.endsWith(".notes.example") == true)
    }

    /**
     * Opens a URL in the device's external browser.
     */
    private fun openInBrowser(uri: Uri) {
        // setPackage(null) leaves the target open and NEW_TASK starts it outside this task.
        // Wrapping the intent in a chooser makes Android always ask, even when a default handler
        // is set.
        val browserIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setPackage(null)
        }
        startActivity(Intent.createChooser(browserIntent, null))
    }

    /**
     * Precedence: on phones, shared text wins; then shortcut or recording URIs; otherwise null.
     * For example, shared text "hi there" becomes the share URI with text=hi%20there.
     */
    private fun getInitialURLFromIntent(intent: Intent?, sharedText: String?): String? {
        // Phone mode passes shared text as a `zendavex://share?text=...` URL to React Native.
        // Tablet mode skips this; shared text there is delivered via the TabletShare plugin.
        if (!isTabletMode && sharedText != null) {
            return buildShareDeepLink(sharedText)
        }

        // Return the URI for widget shortcut and recording intents
        if (isWidgetShortcutIntent(intent) || isRecordingDeepLinkIntent(intent)) {
            return intent?.data?.toString()
        }
        return null
    }

    /**
     * When a restored fragment is found it is reused and the method returns early, so launch
     * options and visibility setup are skipped for it. Otherwise launch options carry initialURL
     * only when it is non-null, plus initialTheme.
     */
    private fun setupReactNativeFragment(initialURL: String? = null) {
        (supportFragmentManager.findFragmentByTag(REACT_FRAGMENT_TAG) as? ReactFragment)?.let {
            Log.d(TAG, "RN_LOADING - Reusing existing ReactFragment from FragmentManager")
            reactFragment = it
            return
        }
        // Resolve current theme to pass as initial global prop
        val modeStr = colorMode?.read()?.toString() ?: "system"

        // Create Bundle for launch options with initialTheme
        val bundle = Bundle().apply {
            initialURL?.let { putString("initialURL", it) }
            putString("initialTheme", modeStr)
        }

        // "App" must match the component name the JS side registers with React Native's
        // AppRegistry.
        reactFragment = ReactFragment.Builder()
                .setComponentName("App")
                .setLaunchOptions(bundle) // Pass both initialURL and initialTheme as launch options
                .build()
        supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, reactFragment!!, REACT_FRAGMENT_TAG)
                .commit()

        // Runs the add synchronously so that later lookups by tag and the posted visibility block
        // see the fragment already attached.
        supportFragmentManager.executePendingTransactions()

        // Always show React Native immediately after it's initialized
        // This ensures the loading UI is visible while the rest initializes
        Log.d(TAG, "User authenticated with sync - preparing React Native (will show on ready event)")
        // React Native is recorded as the front view right away, even though its view is only
        // shown in the posted block below.
        currentViewOnTop = "reactNative"
        initialViewSet = true

        val container = findViewById<ViewGroup>(R.id.fragment_container)
        // The fragment view may not exist yet, so the front-depth settings are posted to run after
        // the current message.
        container.post {
            reactFragment?.view?.apply {
                visibility = View.VISIBLE
                alpha = 1f
                translationZ = VIEW_Z_FRONT
            }
        }
        // With the shown call order this runs before initCapacitor, so capacitorFragment is still
        // null here. If a Capacitor view did exist, it would stay laid out but transparent and
        // behind.
        capacitorFragment?.view?.apply {
            translationZ = VIEW_Z_BACK
            visibility = View.VISIBLE
            alpha = 0f
        }

        Log.d(TAG, "React Native fragment initialized - visible")
    }

    /**
     * Looks the plugin up by name on the live bridge. It is called during WebView setup and again
     * lazily from receiveEventFromReactNative while the plugin is still null.
     */
    private fun setupCapacitorEventBridge() {
        if (capacitorFragment != null) {
            val plugin = bridge.getPlugin("CapacitorEventBridge").instance
            this.capacitorEventBridgePlugin = plugin as? CapacitorEventBridgePlugin

            if (this.capacitorEventBridgePlugin == null) {
                Log.w(TAG, "CapacitorEventBridge plugin not found")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Forwards the new configuration to Capacitor and reports the hardware keyboard state to the
     * web app as "connected" or "disconnected". HARDKEYBOARDHIDDEN_UNDEFINED sends nothing.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        capacitorFragment?.onConfigurationChanged(newConfig)

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Log.d("Keyboard", "onConfigurationChanged: disconnected")
            if (capacitorFragment != null) {
                bridge.triggerWindowJSEvent("android:external_keyboard", "disconnected")
            }
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Log.d("Keyboard", "onConfigurationChanged: connected")
            if (capacitorFragment != null) {
                bridge.triggerWindowJSEvent("android:external_keyboard", "connected")
            }
        }
    }

    /**
     * Checks run in this order: web links bound for the browser, shared text, tablet shortcuts,
     * phone routing to React Native, and finally forwarding to Capacitor or parking the intent.
     * setIntent updates what getIntent returns for later readers.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent called with intent: $intent")

        // Check for web URL intents first
        if (isWebUrlIntent(intent) && DeepLinkConfig.shouldOpenInBrowser(intent.data?.path)) {
            openInBrowser(intent.data!!)
            return
        }

        // Shared text from Android share menu (text/*).
        // Phone mode: rewrite as zendavex://share?text= and send it to React Native as a deep link.
        // Tablet mode: hand it to the TabletShare plugin once the Capacitor page has loaded.
        // Must come before the ReactFragment check: during cold start the fragment
        // may not exist yet.
        extractSharedText(intent)?.let { sharedText ->
            if (!isTabletMode) {
                // On phones React Native is brought to the front first. If eventBridgeModule is
                // null, the safe call yields null and the link is stored; setEventBridgeModule
                // sends it later, and a newer share overwrites it.
                val deepLinkUrl = buildShareDeepLink(sharedText)
                switchToReactNative()
                eventBridgeModule?.sendEventToReactNative("deep-link", deepLinkUrl)
                    ?: run { pendingShareDeepLinkForRn = deepLinkUrl }

                setIntent(intent)
                return
            }

            // On tablets the text is stored. If the page has already loaded, delivery is posted to
            // the next main-loop turn; otherwise shareWebViewListener delivers it on load.
            pendingSharedTextForCapacitor = sharedText
            if (capacitorPageLoaded) {
                Handler(Looper.getMainLooper()).post { flushPendingShareToCapacitor() }
            }
            setIntent(intent)
            return
        }

        // Tablets run the shortcut action directly; they have no React fragment.
        if (isTabletMode && isWidgetShortcutIntent(intent)) {
            val shortcutId = intent.data?.lastPathSegment
            if (!shortcutId.isNullOrEmpty()) {
                ShortcutsPlugin.performShortcutAction(shortcutId)
            }
            return
        }

        // Phone path. Shortcut and recording links bring React Native to the front and are sent as
        // deep-link events only when eventBridgeModule is set; they are not stored. Every other
        // non-web intent goes to the Capacitor fragment.
        if (!isWebUrlIntent(intent) && reactFragment != null) {
            when {
                isWidgetShortcutIntent(intent) -> {
                    // Phone mode routes shortcut intents through React Native.
                    switchToReactNative()
                    intent.dataString?.let { dataString ->
                        eventBridgeModule?.sendEventToReactNative("deep-link", dataString)
                    }
                    setIntent(intent)
                }
                isRecordingDeepLinkIntent(intent) -> {
                    switchToReactNative()
                    intent.dataString?.let { dataString ->
                        eventBridgeModule?.sendEventToReactNative("deep-link", dataString)
                    }
                    setIntent(intent)
                }
                else -> {
                    // Default: let Capacitor handle the intent.
                    if (capacitorFragment != null) {
                        Log.d(TAG, "onNewIntent: Default branch, forwarding intent to CapacitorFragment")
                        capacitorFragment!!.onNewIntent(intent)
                    }
                }
            }
            return
        }

        // Reached for web links that stay in the app, and for any intent while no React Native
        // fragment exists, as on tablets.
        Log.d(TAG, "onNewIntent: Web URL intent or ReactFragment not initialized")
        if (capacitorFragment != null) {
            Log.d(TAG, "onNewIntent: CapacitorFragment is initialized, forwarding web intent to Capacitor")
            forwardWebIntentToCapacitor(intent)
        } else {
            Log.d(TAG, "onNewIntent: CapacitorFragment not initialized, saving pending web intent")
            // Replaces any earlier unforwarded web intent. setupCapacitorViewAndWebView forwards
            // it once the view is configured.
            pendingWebIntent = intent
        }
    }

    /**
     * While React Native is in front, only the four D-pad arrows are offered to Capacitor first.
     * While Capacitor is in front, every key is offered to it. A key is consumed only when
     * Capacitor returns true; otherwise normal dispatch runs.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val reactNativeOnTop = currentViewOnTop == "reactNative"
        if (reactNativeOnTop) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (capacitorFragment != null && capacitorFragment!!.dispatchKeyEvent(event)) {
                        return true
                    }
                }
            }

            return super.dispatchKeyEvent(event)
        } else {
            if (capacitorFragment != null && capacitorFragment!!.dispatchKeyEvent(event)) {
                return true
            }
            return super.dispatchKeyEvent(event)
        }
    }

    /**
     * A copy of each touch may be sent to Capacitor, but the event always continues through normal
     * dispatch, so forwarding never consumes it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        maybeForwardPointerEventToCapacitor(event)
        return super.dispatchTouchEvent(event)
    }

    /**
     * Reads only the night bits of uiMode. An undefined night mode counts as light.
     */
    fun isNightMode(): Boolean {
        return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Resolves SYSTEM to DARK or LIGHT through isNightMode and passes the dark flag explicitly.
     * resolvedMode is only logged.
     */
    private fun setupInitialColorMode() {
        val mode = colorMode?.read() ?: ColorMode.Mode.SYSTEM

        // Resolve system mode + update status bar accordingly
        var isDarkFromMode = false
        val resolvedMode =
                if (mode == ColorMode.Mode.SYSTEM) {
                    if (isNightMode()) {
                        isDarkFromMode = true
                        ColorMode.Mode.DARK
                    } else {
                        isDarkFromMode = false
                        ColorMode.Mode.LIGHT
                    }
                } else {
                    isDarkFromMode = mode == ColorMode.Mode.DARK
                    mode
                }

        Log.d("colorMode", "$resolvedMode")

        applySystemBarsForCurrentState(isDarkFromMode)
    }

    private fun dumpWindowConfig(where: String) {
        EdgeToEdgeKeyboardCoordinator.dumpWindowConfig(this, where)
    }

    private fun setupDebugInsetsAndSizeLogging() {
        EdgeToEdgeKeyboardCoordinator.setupDebugInsetsAndSizeLogging(this)
    }

    private fun systemUiVisibilityToString(value: Int): String {
        return EdgeToEdgeKeyboardCoordinator.systemUiVisibilityToString(value)
    }

    private fun systemBarsBehaviorToString(value: Int): String {
        return EdgeToEdgeKeyboardCoordinator.systemBarsBehaviorToString(value)
    }

    private fun layoutParamsFlagsToString(flags: Int): String {
        return EdgeToEdgeKeyboardCoordinator.layoutParamsFlagsToString(flags)
    }

    /**
     * Runs after the WebView is configured and before Capacitor is shown. LIGHT and DARK write the
     * darkMode localStorage key and a body class; SYSTEM writes nothing and leaves the choice to
     * the web app.
     */
    private fun setWebViewColorMode() {
        val mode = colorMode?.read() ?: ColorMode.Mode.SYSTEM

        if (mode == ColorMode.Mode.LIGHT) {
            // If the user has a light mode preference, update localstorage prior to showing Capacitor.
            bridge.webView.evaluateJavascript(
                "localStorage.setItem('darkMode', 'false')",
                null
            )
            bridge.webView.evaluateJavascript(
                "document.body.classList.add('light')",
                null
            )
        } else if (mode == ColorMode.Mode.DARK) {
            Log.d("colorMode", "setting to dark mode")

            // If the user has a dark mode preference, update localstorage prior to showing Capacitor.
            bridge.webView.evaluateJavascript(
                "localStorage.setItem('darkMode', 'true')",
                null
            )
            
            bridge.webView.evaluateJavascript(
                "document.body.style.backgroundColor = '#181820'; document.body.classList.add('dark')",
                null
            )
        }
    }

    /**
     * Applies the given dark flag. An active override entry still decides the icon darkness.
     */
    fun updateNavigationBarColor(isDarkMode: Boolean) {
        applySystemBarsForCurrentState(isDarkMode)
    }

    /**
     * For text-selection action modes: hideMenuItems clears every item, including the system ones.
     * Otherwise each configured item is appended, and a click sends its action string to the web
     * app and consumes the click. With an empty list or no Capacitor fragment, the system menu is
     * left as is.
     */
    override fun onActionModeStarted(mode: ActionMode) {
        if (hideMenuItems) {
            mode.menu.clear()
        } else if (menuItems.size > 0 && capacitorFragment != null) {
            menuItems.forEach { item ->
                mode.menu
                        .add(item.title)
                        .setEnabled(true)
                        .setVisible(true)
                        .setOnMenuItemClickListener { _ ->
                            bridge.triggerWindowJSEvent(
                                    "android:menu_controller:action",
                                    item.action
                            )
                            return@setOnMenuItemClickListener true
                        }
            }
        }
        super.onActionModeStarted(mode)
    }

    /**
     * Returns this so it can be chained with setHideMenuItems. The list is read only the next time
     * an action mode starts.
     */
    fun setMenuItems(menuItems: List<MenuControllerPlugin.MenuItem>): MainActivity {
        this.menuItems = menuItems
        return this
    }

    fun setHideMenuItems(hideMenuItems: Boolean): MainActivity {
        this.hideMenuItems = hideMenuItems
        return this
    }

    @SuppressLint("SuspiciousIndentation")
    fun switchToCapacitor() {
        Log.d(TAG, "switchToCapacitor() called")
        if (capacitorFragment == null && reactFragment == null) {
            Log.w(TAG, "Cannot switch to Capacitor - fragments not initialized")
            return
        }

        val capacitorView = capacitorFragment?.view
        if (capacitorView != null) {
            capacitorView.apply {
                visibility = View.VISIBLE
                alpha = 1f
                translationZ = VIEW_Z_FRONT
                this.bringToFront()
            }
            bridge.webView?.onResume()
            bridge.webView?.resumeTimers()

            // Force visibility at WebView level
            bridge.webView?.apply {
                translationZ = VIEW_Z_FRONT
                this.visibility = View.VISIBLE
                alpha = 1f
                // Ensure proper focus
                requestFocus()
            }
        }

        // Hide RN instantly (no animation)
        reactFragment?.view?.apply {
            alpha = 0f
            visibility = View.INVISIBLE
            translationZ = VIEW_Z_BACK
        }

        currentViewOnTop = "capacitor"
    }

    @SuppressLint("SuspiciousIndentation")
    fun switchToReactNative() {
        Log.d(TAG, "switchToReactNative() called")
        if (reactFragment == null) {
            Log.w(TAG, "Cannot switch to React Native - reactFragment not initialized")
            return
        }

        if (capacitorFragment == null && reactFragment == null) {
            Log.w(TAG, "Cannot switch to React Native - fragments not initialized")
            return
        }

        // Make RN visible and bring to front
        reactFragment?.view?.apply {
            visibility = View.VISIBLE
            alpha = 1f
            translationZ = VIEW_Z_FRONT
            this.bringToFront()
        }

        // Send Capacitor to the back
        capacitorFragment?.view?.apply {
            visibility = View.VISIBLE
            translationZ = VIEW_Z_BACK
            bridge.webView.onResume()
            bridge.webView.resumeTimers()
        }

        currentViewOnTop = "reactNative"
    }

    /**
     * Returns "reactNative" or "capacitor", matching currentViewOnTop.
     */
    fun getCurrentView(): String {
        return this.currentViewOnTop
    }

    /**
     * Disabling clears every mapping and resets the counter, so after re-enabling, JS pointer ids
     * start again at 1.
     */
    fun setSendCapacitorNativePointerEventStream(enabled: Boolean) {
        sendCapacitorNativePointerEventStream = enabled
        if (!enabled) {
            jsPointerIdMap.clear()
            nextJsPointerId = 1
        }
    }

    /**
     * Forwards only while Capacitor is initialized and in front, the event has pointers, and
     * streaming is enabled. The bridge, WebView and a non-zero WebView size are required too;
     * otherwise the event is silently skipped.
     */
    private fun maybeForwardPointerEventToCapacitor(event: MotionEvent) {
        if (
            capacitorFragment == null ||
            !capacitorViewInitialized ||
            currentViewOnTop != "capacitor" ||
            event.pointerCount <= 0 ||
            !sendCapacitorNativePointerEventStream
        ) {
            return
        }

        val currentCapacitor = capacitorFragment!!
        val localBridge = currentCapacitor.bridge ?: return
        val webView = localBridge.webView ?: return

        val width = webView.width.toDouble()
        val height = webView.height.toDouble()
        if (width <= 0.0 || height <= 0.0) {
            return
        }

        val location = IntArray(2)
        webView.getLocationOnScreen(location)

        fun emitForPointer(pointerIndex: Int, action: Int) {
            // Raw screen coordinates minus the WebView's screen origin give WebView-local pixels.
            // For example, with the WebView at (0,100), sized 1000×2000, a raw touch at (250,1100)
            // gives local (250,1000) and then (0.25, 0.5).
            val localX = event.getRawX(pointerIndex).toDouble() - location[0]
            val localY = event.getRawY(pointerIndex).toDouble() - location[1]

            // Clamping pins touches outside the WebView to its edges. A touch above it gives a
            // negative local y, which becomes 0.
            val normalizedX = (localX / width).coerceIn(0.0, 1.0)
            val normalizedY = (localY / height).coerceIn(0.0, 1.0)

            val nativePointerId = event.getPointerId(pointerIndex)
            val jsPointerId = getOrCreateJsPointerId(nativePointerId)

            val toolType = event.getToolType(pointerIndex)
            val nativeButtonState = event.buttonState
            // A stylus with its primary barrel button held is reported as a right click
            val primaryRightClick =
                toolType == MotionEvent.TOOL_TYPE_STYLUS &&
                    ((nativeButtonState and MotionEvent.BUTTON_STYLUS_PRIMARY) == MotionEvent.BUTTON_STYLUS_PRIMARY)

            // Release actions report no buttons. A mouse passes Android's buttonState bits through
            // as they are. Other tools get one of two fixed values, chosen by whether the stylus
            // barrel button is held.
            val buttons = if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
                0
            } else if (toolType == MotionEvent.TOOL_TYPE_MOUSE) {
                nativeButtonState
            } else {
                if (primaryRightClick) 0x21 else 0x01
            }

            // Android can report pressure above 1, so the value is clamped into the 0 to 1 range
            // before sending.
            val pressure = event.getPressure(pointerIndex).coerceIn(0f, 1f).toDouble()

            val eventJson = JSONObject().apply {
                put("clientXPercent", normalizedX)
                put("clientYPercent", normalizedY)
                put("pointerId", jsPointerId)
                put("pointerType", pointerTypeForTool(toolType))
                // MotionEvent.eventTime is in uptime milliseconds, not wall-clock time. action is
                // the raw Android action constant, for example ACTION_POINTER_DOWN when a second
                // finger lands.
                put("eventTime", event.eventTime)
                put("action", action)
                put("button", if (primaryRightClick) 5 else 0)
                put("buttons", buttons)
                put("pressure", pressure)
            }

            // A failed send is only logged, so touch dispatch in dispatchTouchEvent continues.
            try {
                localBridge.triggerWindowJSEvent("capacitor:native_pointer", eventJson.toString())
            } catch (e: Exception) {
                Log.w(TAG, "Failed to forward pointer event to Capacitor", e)
            }

            // Releasing on up or cancel means a native id that Android reuses later gets a fresh
            // JS id.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
                releaseJsPointerId(nativePointerId)
            }
        }

        // Move and cancel affect every pointer, so one event is emitted per pointer. Any other
        // action concerns only the pointer at actionIndex. For example, a second finger landing
        // gives actionIndex 1 and a single ACTION_POINTER_DOWN event for it. The coerceIn keeps
        // the index within range.
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.pointerCount) {
                    emitForPointer(i, MotionEvent.ACTION_MOVE)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                for (i in 0 until event.pointerCount) {
                    emitForPointer(i, MotionEvent.ACTION_CANCEL)
                }
            }
            else -> {
                val pointerIndex = event.actionIndex.coerceIn(0, event.pointerCount - 1)
                emitForPointer(pointerIndex, event.actionMasked)
            }
        }
    }

    private fun pointerTypeForTool(toolType: Int): String {
        return when (toolType) {
            MotionEvent.TOOL_TYPE_STYLUS -> "pen"
            MotionEvent.TOOL_TYPE_FINGER -> "touch"
            MotionEvent.TOOL_TYPE_MOUSE -> "mouse"
            else -> "unknown"
        }
    }

    /**
     * -1 marks a missing entry. Ids only grow until streaming is disabled. For example, finger A
     * down gets 1, finger B down gets 2, A lifts and frees 1, and A down again gets 3.
     */
    private fun getOrCreateJsPointerId(nativePointerId: Int): Int {
        val existing = jsPointerIdMap.get(nativePointerId, -1)
        if (existing != -1) {
            return existing
        }
        val created = nextJsPointerId
        nextJsPointerId += 1
        jsPointerIdMap.put(nativePointerId, created)
        return created
    }

    private fun releaseJsPointerId(nativePointerId: Int) {
        jsPointerIdMap.delete(nativePointerId)
    }

    /**
     * JSONObject.quote produces a double-quoted, escaped string literal, so arbitrary text can be
     * embedded in the script. The timestamp is epoch milliseconds taken when the script is built.
     * Nothing is sent while no Capacitor fragment exists.
     */
    fun sendDataToCapacitor(data: String) {
        if (capacitorFragment == null) return

        bridge.webView.evaluateJavascript(
                """
            window.dispatchEvent(new CustomEvent('reactNativeMessage', { 
                detail: { data: ${JSONObject.quote(data)}, timestamp: ${System.currentTimeMillis()} }
            }));
            """.trimIndent(),
                null
        )
    }

    /**
     * Same as sendDataToCapacitor but under the reactNativeEvent event, with the quoted event name
     * added to the detail.
     */
    fun sendEventToCapacitor(eventName: String, data: String) {
        if (capacitorFragment == null) return

        bridge.webView.evaluateJavascript(
                """
            window.dispatchEvent(new CustomEvent('reactNativeEvent', { 
                detail: { 
                    eventName: ${JSONObject.quote(eventName)},
                    data: ${JSONObject.quote(data)}, 
                    timestamp: ${System.currentTimeMillis()} 
                }
            }));
            """.trimIndent(),
                null
        )
    }

    /**
     * Returns true when the module is present, without checking the send result. Returns false and
     * logs otherwise; nothing is buffered here.
     */
    fun receiveEventFromCapacitor(eventName: String, data: String): Boolean {
        val eventBridgeModule = this.eventBridgeModule
        if (eventBridgeModule != null) {
            eventBridgeModule.sendEventToReactNative(eventName, data)
            return true
        }
        Log.w(
                TAG,
                "EventBridgeModule not available to forward event to React Native. Event name: $eventName. Data: $data"
        )
        return false
    }

    /**
     * Three event names are handled natively and never forwarded. Any other event goes to the
     * Capacitor plugin, looked up lazily, and only its data is passed on. Returns false when no
     * plugin can be found.
     */
    fun receiveEventFromReactNative(eventName: String, data: String): Boolean {
        if (eventName == "beautiful-queue-system-bars") {
            applyBeautifulQueueSystemBars(data)
            return true
        }

        if (eventName == "react-native-ui-ready-show-capacitor") {
            Log.d(TAG, "RN_LOADING Received react-native-ui-ready-show-capacitor")
            markReactNativeVisibleAndSwitchToCapacitor()
            return true
        } else if (eventName == "react-native-ui-ready-show-rn") {
            Log.d(TAG, "RN_LOADING Received react-native-ui-ready-show-rn")
            makeReactNativeVisibleAndInitializeCapacitor()
            return true
        }

        if (capacitorEventBridgePlugin == null) {
            setupCapacitorEventBridge()
        }

        if (capacitorEventBridgePlugin != null) {
            capacitorEventBridgePlugin!!.sendEventToCapacitor(data)
            return true
        }

        Log.w(
                TAG,
                "CapacitorEventBridgePlugin not available to forward event to Capacitor. EventName: $eventName, Data: $data"
        )
        return false
    }

    /**
     * runOnUiThread moves the work to the main thread when React Native calls from another thread.
     * Marking ready releases the splash and disarms the fallback timer. A missing Capacitor is
     * created after two frame callbacks, so a frame with React Native has been painted first.
     * React Native is then brought to the front.
     */
    private fun makeReactNativeVisibleAndInitializeCapacitor() {
        // React Native has signaled that its UI is ready to be shown.
        runOnUiThread {
            reactNativeUiReady = true
            Log.d(TAG, "RN_LOADING - makeReactNativeVisibleAndInitializeCapacitor A")

            if (capacitorFragment == null) {
                // Wait two frames to ensure a paint has occurred before initializing Capacitor work
                Choreographer.getInstance().postFrameCallback { _ ->
                    Choreographer.getInstance().postFrameCallback { _ ->
                        Log.d(TAG, "RN_LOADING - makeReactNativeVisibleAndInitializeCapacitor B")
                        initCapacitor()
                    }
                }
            }

            // Bring RN to the front
            Log.d(TAG, "RN_LOADING - makeReactNativeVisibleAndInitializeCapacitor C")
            switchToReactNative()
            Log.d(TAG, "RN_LOADING - makeReactNativeVisibleAndInitializeCapacitor D")
        }
    }

    /**
     * When the tagged fragment already exists, initCapacitor(true) only re-runs the view setup,
     * which returns early once initialized. The direct switchToCapacitor call then does the actual
     * switch. Both this event and the 10 second fallback can reach here, and running it twice
     * leaves the same end state.
     */
    private fun markReactNativeVisibleAndSwitchToCapacitor() {
        // React Native has signaled that Capacitor should be shown.
        runOnUiThread {
            reactNativeUiReady = true
            // Make sure Capacitor is initialized and ready
            initCapacitor(bringToFront = true)

            // Switch to Capacitor if it's ready
            if (capacitorFragment != null) {
                switchToCapacitor()
            }
        }
    }

    /**
     * Order: reuse a restored tagged fragment; otherwise stop if a fragment is already held; defer
     * if state is saved, because committing a transaction after onSaveInstanceState throws;
     * otherwise create the fragment, register the share listener, add it and execute
     * synchronously.
     */
    private fun initCapacitor(bringToFront: Boolean = false) {
        (supportFragmentManager.findFragmentByTag(CAPACITOR_FRAGMENT_TAG) as? CapacitorFragment)?.let {
            Log.d(TAG, "RN_LOADING - Reusing existing CapacitorFragment from FragmentManager")
            capacitorFragment = it
            initializeCapacitorViewAndWebViewWhenReady(bringToFront)
            return
        }

        if (capacitorFragment != null) {
            return
        }

        if (supportFragmentManager.isStateSaved) {
            // Deferred requests are OR-ed together, so one bringToFront=true among them wins. For
            // example, false then true gives true, and true then false stays true.
            pendingCapacitorInitBringToFront = (pendingCapacitorInitBringToFront == true) || bringToFront
            Log.w(TAG, "RN_LOADING - initCapacitor deferred; fragment state already saved")
            return
        }

        Log.d(TAG, "RN_LOADING - initCapacitor")
        capacitorFragment = CapacitorFragment.newInstance(capacitorStartDir)
        capacitorFragment!!.addWebViewListener(shareWebViewListener)
        supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, capacitorFragment!!, CAPACITOR_FRAGMENT_TAG)
                .commit()
        supportFragmentManager.executePendingTransactions()

        // Verify the fragment view was created
        if (capacitorFragment!!.view == null) {
            Log.d(TAG, "RN_LOADING - ERROR: Capacitor fragment view is null after executePendingTransactions")
        }

        initializeCapacitorViewAndWebViewWhenReady(bringToFront)
    }

    /**
     * Sets up the view immediately if it exists. Otherwise it observes viewLifecycleOwnerLiveData
     * with the activity as owner, runs setup for the first owner that comes with a view, and then
     * removes the observers.
     */
    private fun initializeCapacitorViewAndWebViewWhenReady(bringToFront: Boolean) {
        if (capacitorFragment == null) {
            Log.d(TAG, "RN_LOADING - ERROR: Capacitor fragment not initialized in initializeCapacitorViewAndWebViewWhenReady")
            return
        }

        if (capacitorViewInitialized) {
            return // Already initialized, no need to do it again
        }

        val capView = capacitorFragment!!.view
        if (capView != null) {
            setupCapacitorViewAndWebView(capView, bringToFront)
            return
        }

        Log.d(TAG, "RN_LOADING - capacitor fragment view not ready; observing view lifecycle")

        capacitorFragment!!.viewLifecycleOwnerLiveData.observe(this) { lifecycleOwner ->
            if (lifecycleOwner == null || capacitorFragment!!.view == null || capacitorViewInitialized) {
                return@observe
            }

            val view = capacitorFragment!!.view!!
            setupCapacitorViewAndWebView(view, bringToFront)
            capacitorFragment!!.viewLifecycleOwnerLiveData.removeObservers(this)
        }
    }

    /**
     * The view is made visible and opaque but given the back depth, so React Native stays on top
     * until a switch happens. WebView work is posted and then dropped if the activity is ending or
     * the fragment's view was replaced meanwhile.
     */
    private fun setupCapacitorViewAndWebView(capView: View, bringToFront: Boolean) {
        if (capacitorViewInitialized) {
            return
        }

        Log.d(TAG, "RN_LOADING - set capacitor fragment view")

        // Configure the Capacitor view
        capView.visibility = View.VISIBLE
        capView.alpha = 1f
        capView.translationZ = VIEW_Z_BACK

        // Defer the WebView setup by one frame.
        capView.post {
            if (isFinishing || isDestroyed) return@post
            if (capacitorFragment?.view != capView) return@post

            val webView = capView.findViewById<WebView>(R.id.webview)
            if (webView == null) {
                Log.d(TAG, "RN_LOADING - ERROR: WebView not found in capacitor fragment view")
            } else {
                Log.d(TAG, "RN_LOADING - set webView")
                // Apply WebView settings that the fragment didn't apply
                webView.settings.userAgentString = UserAgent.current(this)
                webView.settings.offscreenPreRaster = true
                webView.setBackgroundColor(Color.TRANSPARENT)

                // Rendering optimizations
                webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
                
                // Enable hardware acceleration and layers for smoother rendering
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                
                webView.settings.allowFileAccess = true
                webView.settings.allowContentAccess = true

                // Set mobileMode for web app consumption
                setMobileModeInWebView(webView)

                setWebViewColorMode()
            }

            // Set up the event bridge
            setupCapacitorEventBridge()

            // Handle any pending web intents
            pendingWebIntent?.let { intent ->
                forwardWebIntentToCapacitor(intent)
                pendingWebIntent = null
            }

            // Setting the flag here, after the WebView work, marks initialization finished and
            // makes later calls to initializeCapacitorViewAndWebViewWhenReady return immediately.
            capacitorViewInitialized = true

            if (bringToFront) {
                // If the bridge isn't ready yet, retry once shortly after.
                val bridgeReady = capacitorFragment!!.bridge != null
                if (!bridgeReady) {
                    Log.d(
                        TAG,
                        "RN_LOADING - ERROR: Bridge not initialized yet; delaying switchToCapacitor"
                    )
                    capView.post {
                        if (capacitorFragment?.bridge != null) {
                            switchToCapacitor()
                        } else {
                            Log.d(
                                TAG,
                                "RN_LOADING - ERROR: Bridge still not ready after delay; not switching"
                            )
                        }
                    }
                } else {
                    switchToCapacitor()
                }
            }
        }
    }

    /**
     * Does nothing when no Capacitor fragment exists. Callers park the intent in that case.
     */
    private fun forwardWebIntentToCapacitor(intent: Intent) {
        capacitorFragment?.onNewIntent(intent)
    }

    /**
     * BundleUpdateLifecycle may trigger a relaunch through the callback. React Native is restored
     * to the front only when both fragments exist; otherwise any existing Capacitor is brought
     * forward, which is always the case on tablets. A Capacitor init deferred by saved state runs
     * last.
     */
    override fun onResume() {
        super.onResume()
        JsUpdateLogger.log(this, "lifecycle.resumed")
        BundleUpdateLifecycle.onResumed(this) {
            BundleUpdateRelauncher.relaunch(this)
        }
        // Restore visibility if lifecycle resumed without our switch helpers finishing
        if (currentViewOnTop == "reactNative" && reactFragment != null && capacitorFragment != null) {
            switchToReactNative()
        } else if (capacitorFragment != null) {
            switchToCapacitor()
        }

        val pendingCapacitorInit = pendingCapacitorInitBringToFront
        if (pendingCapacitorInit != null && !supportFragmentManager.isStateSaved) {
            pendingCapacitorInitBringToFront = null
            initCapacitor(bringToFront = pendingCapacitorInit)
        }
    }

    override fun onPause() {
        // Logged and reported before super.onPause, so the background notice goes out before the
        // activity is paused.
        JsUpdateLogger.log(this, "lifecycle.backgrounded")
        BundleUpdateLifecycle.onBackgrounded()
        super.onPause()
    }

    /**
     * Called from outside once the React Native module exists. It sends a share deep link parked
     * by onNewIntent exactly once.
     */
    fun setEventBridgeModule(module: ReactNativeEventBridgeModule) {
        this.eventBridgeModule = module

        // Flush any pending deep links that arrived before the bridge was ready
        pendingShareDeepLinkForRn?.let {
            module.sendEventToReactNative("deep-link", it)
            pendingShareDeepLinkForRn = null
        }
    }

    private fun extractSharedText(intent: Intent?): String? {
        if (intent == null) return null
        if (intent.action != Intent.ACTION_SEND) return null
        val type = intent.type ?: return null
        if (!type.startsWith("text/")) return null

        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (!text.isNullOrBlank()) return text

        // Some apps supply text via ClipData only
        intent.clipData?.let { clip ->
            if (clip.itemCount > 0) {
                val item = clip.getItemAt(0)
                val clipText = item.coerceToText(this)?.toString()
                if (!clipText.isNullOrBlank()) return clipText
            }
        }
        return null
    }

    /**
     * Uri.encode percent-escapes reserved characters, so text like "a&b" becomes text=a%26b and
     * cannot split the query.
     */
    private fun buildShareDeepLink(sharedText: String): String {
        // Always append as a query param on zendavex://share
        return "zendavex://share?text=${Uri.encode(sharedText)}"
    }

    /**
     * Hands pending shared text to the TabletShare plugin of the live Capacitor bridge.
     * No-op in phone mode, if no text is pending, or if the Capacitor fragment, its
     * bridge or the plugin isn't available yet.
     *
     * Called whenever the Capacitor page finishes loading, so text shared before the
     * page was ready is delivered then.
     */
    private fun flushPendingShareToCapacitor() {
        // Every early return leaves the text pending, so the next page load retries. The text is
        // cleared only after sendShareEvent has been called.
        if (!isTabletMode) return
        val text = pendingSharedTextForCapacitor ?: return
        val bridge = capacitorFragment?.bridge ?: return
        val tabletSharePlugin = bridge.getPlugin("TabletShare")?.instance as? TabletSharePlugin
        if (tabletSharePlugin == null) {
            Log.e(TAG, "[TabletShare] Plugin not found")
            return
        }

        tabletSharePlugin.sendShareEvent(text)
        pendingSharedTextForCapacitor = null
    }

    /**
     * Required by DefaultHardwareBackBtnHandler. Back presses are handled by the
     * OnBackPressedCallback registered in onCreate.
     */
    override fun invokeDefaultOnBackPressed() {
    }

}
