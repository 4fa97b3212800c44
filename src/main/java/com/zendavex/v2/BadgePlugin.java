/*
 * Exposes a persisted badge counter to the web layer as a Capacitor plugin. load opens the
 * preferences and registers this object as a change listener; set, increment, decrement and clear
 * each write through setCount, and get reads through getCount and resolves the call with the
 * value.
 */
package com.zendavex.v2;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Stores a single badge count under the key "zendavex.badge" in a preferences file of the same
 * name, private to this app.
 */
@CapacitorPlugin(name = "Badge")
public class BadgePlugin extends Plugin implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences preferences;
    private String storageKey = "zendavex.badge";

    @Override
    public void load() {
        super.load();
        Context context = getContext();
        // preferences stays null until load runs, so every plugin method depends on load having
        // been called first.
        this.preferences = context.getSharedPreferences(this.storageKey, Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    private void setCount(int count) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(storageKey, count);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getCount already sees the new value.
        edit.apply();
    }

    private int getCount() {
        return preferences.getInt(storageKey, 0);
    }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void set(PluginCall call) {
        // A missing count becomes 0; negative values are stored as given, since only increment and
        // decrement clamp.
        setCount(call.getInt("count", 0));
    }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void decrement(PluginCall call) {
        // Floors at zero: a stored 0 gives max(-1, 0) = 0.
        setCount(Math.max(getCount() - 1, 0));
    }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void increment(PluginCall call) {
        // The clamp also lifts a stored negative, e.g. -5 becomes max(-4, 0) = 0, and turns the
        // overflow of Integer.MAX_VALUE + 1 into 0.
        setCount(Math.max(getCount() + 1, 0));
    }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void clear(PluginCall call) {
        setCount(0);
    }

    @PluginMethod()
    public void get(PluginCall call) {
        // Resolves with an object of the form {count: n}.
        JSObject result = new JSObject();
        result.put("count", getCount());
        call.resolve(result);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        getCount();
    }
}
