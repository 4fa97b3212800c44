/*
 * Keeps the window drawing edge to edge and stops the on-screen keyboard from shrinking the
 * layout. Early system UI flags and ADJUST_NOTHING stop the window from resizing or panning. Inset
 * listeners on the decor, content and fragment container strip IME insets before they reach
 * children. A global-layout listener pins the content root and fragment container to the decor
 * height. The remaining helpers only log the state: every layout pass, a snapshot of the window
 * configuration, and readable names for flag sets.
 */
package com.zendavex.v2

import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Centralized coordinator for Android edge-to-edge & keyboard behaviour.
 *
 * Responsibilities:
 * - Apply early edge-to-edge system UI flags
 * - Consume IME insets on the fragment container, content and decor views
 * - Debug / verification helpers (dump window config, layout metrics)
 * - Height enforcement to keep the root at decor height
 */
object EdgeToEdgeKeyboardCoordinator {
    /**
     * Every log line here appears under the "MainActivity" tag, not a tag of its own.
     */
    private const val TAG = "MainActivity"

    /** Apply early edge-to-edge flags & behavior. */
    fun applyEarlyEdgeToEdge(activity: AppCompatActivity) {
        // Creating a controller and setting the default bar behaviour is the only call here that
        // does not go through the deprecated systemUiVisibility flags.
        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        // The new flags are ORed into the current value, so flags already set stay in place.
        // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content draw behind the status bar.
        val sysUi = (activity.window.decorView.systemUiVisibility
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        activity.window.decorView.systemUiVisibility = sysUi
        Log.d(TAG, "Applied early sysUi=${systemUiVisibilityToString(sysUi)}")
    }

    /** Set ADJUST_NOTHING soft input mode. */
    fun setAdjustNothing(activity: AppCompatActivity) {
        // With ADJUST_NOTHING the window neither resizes nor pans when the keyboard opens.
        // Keyboard handling is left to the inset listeners and the content itself.
        @Suppress("DEPRECATION")
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    /** Attach WindowInsets listeners that force zero IME insets. */
    fun setupInsetsConsumption(activity: AppCompatActivity, fragmentContainer: View) {
        // Fragment container
        ViewCompat.setOnApplyWindowInsetsListener(fragmentContainer) { v, insets ->
            val visible = insets.isVisible(WindowInsetsCompat.Type.ime())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            Log.d(TAG, "Insets@fragment_container visible=$visible, ime=$ime, sys=$bars, viewH=${v.height}")
            // The returned insets are what the view passes down to its children. This copy keeps
            // system bar insets and zeroes only the IME. The Builder copy keeps the IME visibility
            // flag, so later listeners can still log visible=true with zero IME insets.
            WindowInsetsCompat.Builder(insets)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                .build()
        }

        // Content root
        val content = activity.findViewById<View>(android.R.id.content)
        // The content root is looked up by the platform id and skipped if missing. Its listener
        // does the same IME stripping as the container's.
        content?.let { root ->
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
                val visible = insets.isVisible(WindowInsetsCompat.Type.ime())
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                Log.d(TAG, "Insets@content visible=$visible, ime=$ime, sys=$bars, viewH=${v.height}")
                WindowInsetsCompat.Builder(insets)
                    .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                    .build()
            }
            // Requests a fresh inset pass, so the new listener applies to the current insets
            // instead of waiting for the next change.
            ViewCompat.requestApplyInsets(root)
        }

        // Decor root
        val decor = activity.window.decorView
        // Because the decor is the top of the hierarchy, stripping the IME here means content and
        // the fragment container already receive zero IME insets. Their listeners still log what
        // arrives.
        ViewCompat.setOnApplyWindowInsetsListener(decor) { v, insets ->
            val visible = insets.isVisible(WindowInsetsCompat.Type.ime())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            Log.d(TAG, "Insets@decor visible=$visible, ime=$ime, sys=$bars, viewH=${v.height}")
            WindowInsetsCompat.Builder(insets)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                .build()
        }
        ViewCompat.requestApplyInsets(decor)
    }

    /** Log layout and inset metrics on every global layout pass. */
    fun setupDebugInsetsAndSizeLogging(activity: AppCompatActivity) {
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        val observer = content.viewTreeObserver ?: return
        // The listener is never removed, and it runs on every layout pass for the life of the view
        // tree. Each run allocates a new Rect and controller, so it is meant for logging only.
        observer.addOnGlobalLayoutListener {
            val visibleFrame = Rect()
            // The visible frame excludes areas covered by the keyboard and system bars. With
            // ADJUST_NOTHING, contentH can stay at the decor height, for example 2400, while
            // visible drops below 1600 when an 800-pixel keyboard is shown.
            content.getWindowVisibleDisplayFrame(visibleFrame)
            val rootInsets = ViewCompat.getRootWindowInsets(content)
            val imVisible = rootInsets?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
            val ime = rootInsets?.getInsets(WindowInsetsCompat.Type.ime())
            val sys = rootInsets?.getInsets(WindowInsetsCompat.Type.systemBars())
            val sysUiStr = systemUiVisibilityToString(activity.window.decorView.systemUiVisibility)
            val controllerCompat = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
            val barsBehaviorStr = systemBarsBehaviorToString(controllerCompat.systemBarsBehavior)
            Log.d(TAG, "GlobalLayout: contentH=${ content.height}, decorH=${activity.window.decorView.height}, visible=${visibleFrame.height()}, imeVis=$imVisible, ime=$ime, bars=$sys, sysUi=${sysUiStr}, barsBehavior=${barsBehaviorStr}")
        }
    }

    /** Enforce root height to decor height to prevent shrinking. */
    fun setupHeightEnforcer(activity: AppCompatActivity) {
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        val root = content as? ViewGroup ?: return
        // The height is checked again on every layout pass, so it follows later decor height
        // changes such as rotation.
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val decor = activity.window.decorView
            val full = decor.height
            // The decor height is 0 before the first layout, and the check skips that pass rather
            // than pinning views to zero.
            if (full > 0) {
                // The exact pixel height replaces whatever was set before. For example,
                // MATCH_PARENT (-1) with a 2400 decor becomes 2400. The requestLayout triggers
                // another pass, which then finds the heights equal and does nothing, so there is
                // no loop.
                if (root.layoutParams.height != full) {
                    Log.d(TAG, "EnforceHeight: setting root height from ${root.layoutParams.height} to $full")
                    root.layoutParams.height = full
                    root.requestLayout()
                }
                // Looked up on every pass. It is skipped if the layout has no fragment_container.
                val fragmentContainer = activity.findViewById<View>(R.id.fragment_container)
                if (fragmentContainer != null && fragmentContainer.layoutParams.height != full) {
                    Log.d(TAG, "EnforceHeight: setting container height from ${fragmentContainer.layoutParams.height} to $full")
                    fragmentContainer.layoutParams.height = full
                    fragmentContainer.requestLayout()
                }
            }
        }
    }

    /** Dump final window/inset configuration. */
    fun dumpWindowConfig(activity: AppCompatActivity, where: String) {
        val attrs = activity.window.attributes
        val flags = layoutParamsFlagsToString(attrs.flags)
        // Masking keeps only the adjust bits, so state bits do not spoil the match. For example,
        // ADJUST_NOTHING combined with STATE_HIDDEN still prints "ADJUST_NOTHING".
        val mode = when (attrs.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) {
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE -> "ADJUST_RESIZE"
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN -> "ADJUST_PAN"
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING -> "ADJUST_NOTHING"
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED -> "ADJUST_UNSPECIFIED"
            else -> "UNKNOWN"
        }
        // decorFitsSystemWindows=false is fixed text and is not read from the window.
        Log.d(TAG, "WindowConfig@$where flags=$flags, softInput=$mode, decorFitsSystemWindows=false (R+), sysUi=${systemUiVisibilityToString(activity.window.decorView.systemUiVisibility)}, barsBehavior=${systemBarsBehaviorToString(WindowInsetsControllerCompat(activity.window, activity.window.decorView).systemBarsBehavior)}")
    }

    // region Utilities
    fun systemUiVisibilityToString(value: Int): String {
        // Each flag is tested on its own, and the names are joined in the order checked. For
        // example, LAYOUT_STABLE plus LAYOUT_FULLSCREEN prints "LAYOUT_FULLSCREEN |
        // LAYOUT_STABLE", and 0 prints "NONE".
        val out = mutableListOf<String>()
        if (value and View.SYSTEM_UI_FLAG_FULLSCREEN != 0) out.add("FULLSCREEN")
        if (value and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0) out.add("HIDE_NAVIGATION")
        if (value and View.SYSTEM_UI_FLAG_IMMERSIVE != 0) out.add("IMMERSIVE")
        if (value and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0) out.add("IMMERSIVE_STICKY")
        if (value and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0) out.add("LAYOUT_FULLSCREEN")
        if (value and View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION != 0) out.add("LAYOUT_HIDE_NAVIGATION")
        if (value and View.SYSTEM_UI_FLAG_LAYOUT_STABLE != 0) out.add("LAYOUT_STABLE")
        if (value and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR != 0) out.add("LIGHT_NAVIGATION_BAR")
        if (value and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0) out.add("LIGHT_STATUS_BAR")
        if (value and View.SYSTEM_UI_FLAG_LOW_PROFILE != 0) out.add("LOW_PROFILE")
        return if (out.isEmpty()) "NONE" else out.joinToString(" | ")
    }

    /**
     * Any value not listed prints with its raw integer, for example "UNKNOWN (7)".
     */
    fun systemBarsBehaviorToString(value: Int): String = when (value) {
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH -> "SHOW_BARS_BY_TOUCH"
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE -> "SHOW_BARS_BY_SWIPE"
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE -> "SHOW_TRANSIENT_BARS_BY_SWIPE"
        else -> "UNKNOWN ($value)"
    }

    /**
     * Only the seven listed flags are named. Other set bits are ignored, so a non-zero value can
     * still print "NONE".
     */
    fun layoutParamsFlagsToString(flags: Int): String {
        val out = mutableListOf<String>()
        if (flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0) out.add("FULLSCREEN")
        if (flags and WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN != 0) out.add("LAYOUT_IN_SCREEN")
        if (flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0) out.add("NOT_FOCUSABLE")
        if (flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0) out.add("NOT_TOUCHABLE")
        if (flags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS != 0) out.add("DRAWS_SYSTEM_BAR_BACKGROUNDS")
        if (flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS != 0) out.add("TRANSLUCENT_STATUS")
        if (flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION != 0) out.add("TRANSLUCENT_NAVIGATION")
        return if (out.isEmpty()) "NONE" else out.joinToString(" | ")
    }
    // endregion
}
