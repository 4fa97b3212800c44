// Stands in for the React Native runtime, whose JS engine and renderer are native Android libraries
// that cannot load on the JVM: only the members the app calls, doing the plain work React Native
// does for it.
// SoLoader loads React Native's native libraries on a device; there are none to load here.
package com.facebook.soloader

import android.content.Context

interface ExternalSoMapping

object SoLoader {
    @JvmStatic
    fun init(context: Context, externalSoMapping: ExternalSoMapping?) {}
}
