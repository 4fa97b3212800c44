// Stands in for the React Native runtime, whose JS engine and renderer are native Android libraries
// that cannot load on the JVM: only the members the app calls, doing the plain work React Native
// does for it.
// Views are created and given their props as React Native does: createViewInstance, the React tag
// as the view id, then each prop handed to the @ReactProp setter of its name.
package com.facebook.react.uimanager

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.EventDispatcher

interface ReactShadowNode<T>

abstract class ViewManager<T : View, C : ReactShadowNode<*>> {
    abstract fun getName(): String

    protected abstract fun createViewInstance(context: ThemedReactContext): T

    open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null

    fun createView(reactTag: Int, context: ThemedReactContext, props: Map<String, Any?>?): T {
        val view = createViewInstance(context)
        view.id = reactTag
        if (props != null) updateProperties(view, props)
        return view
    }

    fun updateProperties(view: T, props: Map<String, Any?>) {
        for (method in javaClass.methods) {
            val prop = method.getAnnotation(ReactProp::class.java) ?: continue
            // Values reach setters as given, without the type conversion and null defaults React
            // Native applies.
            if (props.containsKey(prop.name)) method.invoke(this, view, props[prop.name])
        }
    }
}

abstract class SimpleViewManager<T : View> : ViewManager<T, ReactShadowNode<*>>()

class ThemedReactContext(
    val reactApplicationContext: ReactApplicationContext,
    base: Context,
    val moduleName: String?,
    val surfaceId: Int,
) : ReactContext(base) {
    override var currentActivity: Activity?
        get() = reactApplicationContext.currentActivity
        set(value) { reactApplicationContext.currentActivity = value }
    override val emittedEvents: MutableList<Pair<String, Any?>> get() = reactApplicationContext.emittedEvents
    override val nativeModules: MutableList<NativeModule> get() = reactApplicationContext.nativeModules
    override val eventDispatcher: EventDispatcher get() = reactApplicationContext.eventDispatcher
}

object UIManagerHelper {
    @JvmStatic
    fun getSurfaceId(context: Context): Int = (context as? ThemedReactContext)?.surfaceId ?: -1

    @JvmStatic
    fun getEventDispatcherForReactTag(context: ReactContext, reactTag: Int) = context.eventDispatcher
}
