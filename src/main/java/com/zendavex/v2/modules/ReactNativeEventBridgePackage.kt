/*
 * Registers ReactNativeEventBridgeModule with React Native and adds no view managers.
 */
package com.zendavex.v2.modules

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.zendavex.v2.MainActivity

class ReactNativeEventBridgePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val module = ReactNativeEventBridgeModule(reactContext)
        
        (reactContext.currentActivity as? MainActivity)?.setEventBridgeModule(module)
        
        return listOf(module)
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        return emptyList()
    }
}
