// Stands in for the React Native runtime, whose JS engine and renderer are native Android libraries
// that cannot load on the JVM: only the members the app calls, doing the plain work React Native
// does for it.
// The context keeps what native code hands to JS (events emitted through RCTDeviceEventEmitter,
// view events dispatched) so a run can read it.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.events.EventDispatcher

open class ReactContext(base: Context) : ContextWrapper(base) {
    open var currentActivity: Activity? = null

    /** Events emitted to JS, in order: event name and data. */
    open val emittedEvents: MutableList<Pair<String, Any?>> = mutableListOf()

    open val nativeModules: MutableList<NativeModule> = mutableListOf()

    open val eventDispatcher: EventDispatcher = EventDispatcher()

    fun getNativeModule(name: String): NativeModule? = nativeModules.firstOrNull { it.getName() == name }

    fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T {
        // Any JS module but RCTDeviceEventEmitter fails here, unlike React Native, which hands
        // back a proxy for any.
        check(jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) { "No JS module ${jsInterface.name}" }
        val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                emittedEvents += eventName to data
            }
        }
        return jsInterface.cast(emitter)
    }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
