// Stands in for the React Native runtime, whose JS engine and renderer are native Android libraries
// that cannot load on the JVM: only the members the app calls, doing the plain work React Native
// does for it.
package com.facebook.react

/** The autolinking list React Native generates at build time; no library is autolinked here. */
class PackageList(@Suppress("UNUSED_PARAMETER") reactNativeHost: ReactNativeHost) {
    val packages: ArrayList<ReactPackage> = ArrayList()
}
