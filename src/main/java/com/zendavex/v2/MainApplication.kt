/*
 * Sets up crash reporting and the React Native host for the whole app. The host takes the
 * autolinked packages plus three app packages and loads the "index" module. Developer support is
 * off, and the new architecture and Hermes are on. The JS bundle file is chosen at startup by
 * BundleUpdater. onCreate initializes Sentry first, then SoLoader, then the new-architecture entry
 * point.
 */
package com.zendavex.v2

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.PackageList
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.load
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

import com.zendavex.v2.mobilejsupdater.BundleUpdater
import com.zendavex.v2.modules.AssetLoaderWebViewPackage
import com.zendavex.v2.modules.ColorModePackage
import com.zendavex.v2.modules.ReactNativeEventBridgePackage

import io.sentry.android.core.SentryAndroid

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              add(ReactNativeEventBridgePackage())
              add(ColorModePackage())
              add(AssetLoaderWebViewPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getJSBundleFile(): String? {
          // Each call builds a fresh BundleUpdater, and the file it selects is the bundle React
          // Native loads.
          return BundleUpdater(this@MainApplication).selectStartupReactNativeBundleFile()
        }

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()

    // Initialized before SoLoader and load(), so reporting is active while native code starts up.
    SentryAndroid.init(this) { options ->
      options.dsn = "https://examplePublicKey@o0.ingest.us.sentry.io/0"

      options.isEnabled = true

      // Release-like build types report as production, everything else as staging.
      val productionBuildTypes = setOf("release", "closedTesting", "prodTesting")
      // For example, BUILD_TYPE "debug" reports as staging and "prodTesting" as production.
      options.environment = if (BuildConfig.BUILD_TYPE in productionBuildTypes) "production" else "staging"

      options.release = "com.zendavex.v2@1.30.6+24477"

      // Performance tracing is disabled.
      options.tracesSampleRate = null

      // Restrict tracing headers to zendavex.com and its subdomains.
      options.setTracePropagationTargets(listOf(
        // Apex host only.
        "^https://remnote\\.com(?:/|$)",
        // Any subdomain.
        "^https://[^/]+\\.remnote\\.com(?:/|$)",
      ))
    }

    // Native library loading must be set up before load() starts the new-architecture entry point.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    load()
  }
}
