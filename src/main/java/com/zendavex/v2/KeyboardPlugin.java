/*
 * Pushes keyboard events to JavaScript. "keyboardChanged" carries height, visibility, orientation
 * and an external-keyboard guess whenever the decor view's insets change. "keyboardTypeChanged"
 * fires when the default input method setting changes. load() sets up both sources, and
 * handleOnDestroy() removes the settings observer. JavaScript can also ask for the current default
 * input method's id.
 */
package com.zendavex.v2;

import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AndroidKeyboard")
public class KeyboardPlugin extends Plugin {
    private ContentObserver keyboardTypeObserver;
    @Override
    public void load() {
        super.load();

        // Insets are observed on the activity's decor view, so this must run after the activity
        // has its window.
        View rootView = getActivity().getWindow().getDecorView();

        new KeyboardHeightProvider(
                getActivity(),
                getActivity().getWindowManager(),
                getActivity().getWindow(),
                rootView,
                new KeyboardHeightProvider.KeyboardHeightListener() {
                    @Override
                    public void onKeyboardHeightChanged(float keyboardHeight, boolean isOpen, boolean isLandscape) {
                        // An external keyboard is reported only when a trackball, d-pad or wheel
                        // is present and the on-screen keyboard is under 10 dp tall. For example,
                        // height 0 with a d-pad gives true, and height 280 gives false.
                        Boolean isExternalKeyboardDetected = isExternalKeyboard();
                        Boolean isExternal = isExternalKeyboardDetected && keyboardHeight < 10;
                        Log.i("keyboard listener", "isExternal " + isExternal);
                        Log.i("keyboard listener", "keyboardHeight: " + keyboardHeight + " keyboardOpen: " + isOpen + " isLandscape: " + isLandscape);
                        JSObject obj = new JSObject();
                        // The height is already in dp, adjusted for density by the provider.
                        obj.put("keyboardHeight", keyboardHeight);
                        obj.put("keyboardVisible", isOpen);
                        obj.put("keyboardLandscape", isLandscape);
                        obj.put("keyboardExternal", isExternal);
                        KeyboardPlugin.this.notifyListeners("keyboardChanged", obj);
                    }
                });

        // The main-looper handler delivers onChange on the UI thread. The event carries no data,
        // so listeners can fetch the new id through getCurrentKeyboardPackageId.
        keyboardTypeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                KeyboardPlugin.this.notifyListeners("keyboardTypeChanged", null);
            }
        };

        // false limits reports to this exact setting URI and excludes its descendants.
        getContext().getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD),
                false,
                keyboardTypeObserver
        );
    }

    @Override
    public void handleOnDestroy() {
        // Clearing the field makes a second destroy skip the unregister.
        if (keyboardTypeObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(keyboardTypeObserver);
            keyboardTypeObserver = null;
        }
        super.handleOnDestroy();
    }

    private Boolean isExternalKeyboard() {
        Configuration config = getContext().getResources().getConfiguration();
        return config.navigation == Configuration.NAVIGATION_TRACKBALL ||
                config.navigation == Configuration.NAVIGATION_DPAD ||
                config.navigation == Configuration.NAVIGATION_WHEEL;
    }

    @PluginMethod()
    public void getCurrentKeyboardPackageId(PluginCall call) {
        // Returns the setting exactly as stored in secure settings.
        String defaultInputMethod = Settings.Secure.getString(
                getActivity().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);

        JSObject ret = new JSObject();
        ret.put("type", defaultInputMethod);
        call.resolve(ret);
    }
}
