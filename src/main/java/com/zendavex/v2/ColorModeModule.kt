/*
 * Gives React Native code a way to set and read the colour mode, under the name "ColorModePlugin".
 * Each call builds a ColorMode from the application context.
 */
package com.zendavex.v2

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ColorModeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "ColorModePlugin"
    @ReactMethod
    fun setColorMode(mode: String) {
        // The setter returns silently unless the current activity is a MainActivity. The getter
        // accepts any activity and rejects with NO_ACTIVITY only when none is present.
        val activity = reactApplicationContext.currentActivity as? MainActivity ?: return
        ColorMode(activity.applicationContext).set(mode)
    }
    @ReactMethod
    fun getColorMode(promise: Promise) {
        val activity = reactApplicationContext.currentActivity ?: run {
            promise.reject("NO_ACTIVITY", "No current activity")
            return
        }
        promise.resolve(ColorMode(activity.applicationContext).readString())
    }
}
