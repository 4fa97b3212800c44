/*
 * Tracks whether the system is in night mode and emits "systemThemeChanged" with "isDark" only
 * when that flag flips. Application-level configuration callbacks catch changes, and so does a
 * recheck on resume. Both share isDarkMode as the last known value, which suppresses repeats.
 * getSystemTheme also refreshes that value, so a flip it sees first is not announced.
 */
package com.zendavex.v2;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemTheme")
public class SystemThemePlugin extends Plugin {
    private boolean isDarkMode = false;
    /**
     * Ensures unregistering happens only after a registration, and only once.
     */
    private boolean isCallbackRegistered = false;

    private final ComponentCallbacks configurationCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            maybeNotifyThemeChange(newConfig);
        }

        @Override
        public void onLowMemory() {
        }
    };

    @Override
    public void load() {
        super.load();
        isDarkMode = isDarkMode(readCurrentConfiguration());

        // The application context is used for both register and unregister, so the same callback
        // object pairs up.
        getContext().getApplicationContext().registerComponentCallbacks(configurationCallbacks);
        isCallbackRegistered = true;
    }

    @Override
    public void handleOnDestroy() {
        if (isCallbackRegistered) {
            getContext().getApplicationContext().unregisterComponentCallbacks(configurationCallbacks);
            isCallbackRegistered = false;
        }
        super.handleOnDestroy();
    }

    @Override
    public void handleOnResume() {
        super.handleOnResume();
        // Rechecks on resume. If a callback has already updated isDarkMode, no duplicate event is
        // sent.
        maybeNotifyThemeChange(readCurrentConfiguration());
    }

    @PluginMethod
    public void getSystemTheme(PluginCall call) {
        boolean darkModeEnabled = isDarkMode(readCurrentConfiguration());
        isDarkMode = darkModeEnabled;
        JSObject payload = new JSObject();
        payload.put("isDark", darkModeEnabled);
        call.resolve(payload);
    }

    private void maybeNotifyThemeChange(Configuration config) {
        boolean currentThemeIsDark = isDarkMode(config);
        if (currentThemeIsDark == isDarkMode) {
            return;
        }

        isDarkMode = currentThemeIsDark;

        JSObject payload = new JSObject();
        payload.put("isDark", currentThemeIsDark);
        notifyListeners("systemThemeChanged", payload);
    }

    private Configuration readCurrentConfiguration() {
        // Prefers the activity's resources and uses the plugin context's resources when no
        // activity is attached.
        if (getActivity() != null) {
            return getActivity().getResources().getConfiguration();
        }

        return getContext().getResources().getConfiguration();
    }

    private boolean isDarkMode(Configuration config) {
        // Only the night bits of uiMode count, so NIGHT_NO and NIGHT_UNDEFINED both give false.
        int nightModeFlags = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }
}
