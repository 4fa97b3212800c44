// Stands in for the React Native runtime, whose JS engine and renderer are native Android libraries
// that cannot load on the JVM: only the members the app calls, doing the plain work React Native
// does for it.
// The instance starts when a surface first resumes: its context gets the activity, then every
// package of the ReactNativeHost is asked for its native modules, and the JS bundle file is chosen.
package com.facebook.react.defaults

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler

object DefaultReactHost {
    private var reactHost: StandInReactHost? = null

    @JvmStatic
    fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost {
        val current = reactHost
        // A different ReactNativeHost gets a new host here, while React Native keeps the first
        // host it built.
        if (current != null && current.reactNativeHost === reactNativeHost) return current
        return StandInReactHost(context.applicationContext, reactNativeHost).also { reactHost = it }
    }

    class StandInReactHost(private val context: Context, val reactNativeHost: ReactNativeHost) : ReactHost {
        override var currentReactContext: ReactContext? = null
            private set

        /** The bundle file the instance was started from (null: the one packaged in the app). */
        var jsBundleFile: String? = null
            private set

        override fun onHostResume(activity: Activity?, defaultBackButtonImpl: DefaultHardwareBackBtnHandler?) {
            val running = currentReactContext
            if (running != null) {
                running.currentActivity = activity
                return
            }
            val reactContext = ReactApplicationContext(context)
            reactContext.currentActivity = activity
            jsBundleFile = reactNativeHost.getJSBundleFile()
            reactNativeHost.getPackages().forEach { reactPackage ->
                reactContext.nativeModules += reactPackage.createNativeModules(reactContext)
            }
            currentReactContext = reactContext
        }
    }
}
