/*
 * Sets the status and navigation bar colors and icon shades for an activity on its UI thread, with
 * content drawn edge to edge. By default a dark theme gives a black status bar with light icons. A
 * light theme gives a white status bar with dark icons. The navigation bar is transparent in both.
 */
package com.zendavex.v2

import android.app.Activity
import android.graphics.Color

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

object StatusBarColorManager {
    fun apply(
        activity: Activity,
        isDarkTheme: Boolean,
        statusBarColor: Int =
            if (isDarkTheme) {
                Color.BLACK
            } else {
                Color.WHITE
            },
        navigationBarColor: Int = Color.TRANSPARENT,
        useDarkStatusBarIcons: Boolean = !isDarkTheme,
        useDarkNavigationBarIcons: Boolean = !isDarkTheme,
        contrastEnforcementDisabled: Boolean? = null,
    ) {
        activity.runOnUiThread {
            val window = activity.window
            WindowCompat.setDecorFitsSystemWindows(window, false)
            @Suppress("DEPRECATION")
            window.statusBarColor = statusBarColor
            @Suppress("DEPRECATION")
            window.navigationBarColor = navigationBarColor

            // Null leaves the system's contrast enforcement as it is, while true turns it off for
            // both bars.
            if (contrastEnforcementDisabled != null) {
                window.isNavigationBarContrastEnforced = !contrastEnforcementDisabled
                window.isStatusBarContrastEnforced = !contrastEnforcementDisabled
            }

            val windowInsetsController =
                WindowInsetsControllerCompat(window, window.decorView)
            // A true "light appearance" means dark icons, so the flags map straight across.
            windowInsetsController.isAppearanceLightStatusBars = useDarkStatusBarIcons
            windowInsetsController.isAppearanceLightNavigationBars = useDarkNavigationBarIcons
        }
    }
}
