// Stands in for the React Native runtime, whose JS engine and renderer are native Android libraries
// that cannot load on the JVM: only the members the app calls, doing the plain work React Native
// does for it.
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String
}

/** A module of JS code that native code calls into. */
interface JavaScriptModule

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule
