// Stands in for the React Native runtime, whose JS engine and renderer are native Android libraries
// that cannot load on the JVM: only the members the app calls, doing the plain work React Native
// does for it.
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost(val application: Application) {
    abstract fun getPackages(): List<ReactPackage>

    open fun getJSMainModuleName(): String = "index.android"

    /** The JS bundle file to start from; null means the bundle packaged in the app. */
    open fun getJSBundleFile(): String? = null

    abstract fun getUseDeveloperSupport(): Boolean
}
