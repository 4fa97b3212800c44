/*
 * Stores the colour choice as free text and reads it back as a Mode, with SYSTEM for absent or
 * unrecognised values. Change reports begin with listen() and end with cleanup().
 */
package com.zendavex.v2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the "colorMode" entry in the "ZendaVex" preferences file and reports changes to at most one
 * listener.
 */
public class ColorMode {

    private final SharedPreferences preferences;
    private final SharedPreferences.OnSharedPreferenceChangeListener listener;
    private OnChangeListener onChangeListener;

    public ColorMode(Context context) {
        preferences = context.getSharedPreferences("ZendaVex", Context.MODE_PRIVATE);
        // Fires for any key in the preferences file, not only "colorMode", and passes the freshly
        // read mode. It is kept in a field because SharedPreferences holds registered listeners
        // weakly.
        listener = (sharedPreferences, key) -> {
            if (onChangeListener == null) {
                return;
            }

            this.onChangeListener.onColorModeChanged(read());
        };
    }


    /**
     * Calling this again replaces the previous listener.
     */
    public void listen(OnChangeListener listener) {
        this.onChangeListener = listener;
        this.preferences.registerOnSharedPreferenceChangeListener(this.listener);
    }

    /**
     * onChangeListener stays set, so a later listen() resumes reports to it.
     */
    public void cleanup() {
        this.preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public String readString() {
        return preferences.getString("colorMode", Mode.SYSTEM.toString());
    }

    public Mode read() {
        // Matching ignores case. For example, stored "Dark" gives DARK and "auto" gives SYSTEM.
        switch (readString().toLowerCase()) {
            case "dark":
                return Mode.DARK;
            case "light":
                return Mode.LIGHT;
            default:
                return Mode.SYSTEM;
        }
    }
    
    /**
     * The text is stored without checks, and apply() writes it asynchronously.
     */
    public void set(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("colorMode", value);
        editor.apply();
    }

    public enum Mode {
        SYSTEM("system"),
        DARK("dark"),
        LIGHT("light");

        private final String text;

        Mode(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public interface OnChangeListener {
        void onColorModeChanged(ColorMode.Mode newMode);
    }
}
