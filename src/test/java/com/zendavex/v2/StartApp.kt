package com.zendavex.v2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import com.facebook.react.ReactApplication
import com.facebook.react.defaults.DefaultReactHost
import com.getcapacitor.Bridge
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.testing.AppStart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start command (README): MainApplication and MainActivity as the launcher starts them,
 * on a phone and on a tablet. Prints what came up and saves a screenshot of each under target/.
 * Not a test (its name keeps it out of the default run): `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun phone() = show("phone")

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-mdpi")
    fun tablet() = show("tablet")

    private fun show(mode: String) {
        val launchedAt = SystemClock.uptimeMillis()
        val start = AppStart()
        val activity = start.activity
        val reactHost = (start.app as ReactApplication).reactHost as DefaultReactHost.StandInReactHost
        val plugins = Bridge::class.java.getDeclaredField("plugins").apply { isAccessible = true }.get(start.bridge) as Map<*, *>
        val report = listOf(
            "application" to start.app.javaClass.name,
            "activity" to activity.javaClass.name,
            "fragments" to activity.supportFragmentManager.fragments.joinToString { "${it.tag} (${it.javaClass.simpleName})" },
            "view on top" to activity.getCurrentView(),
            // On a phone the splash stays until React Native reports its UI ready; no JS runs in the
            // React Native stand-in, so the 10 s fallback shows Capacitor.
            "main looper time to settle" to "${SystemClock.uptimeMillis() - launchedAt} ms",
            "bridge plugins" to plugins.keys.sortedBy { it.toString() }.joinToString(),
            "WebView URL" to shadowOf(start.bridge.webView).lastLoadedUrl,
            "React Native modules" to reactHost.currentReactContext?.nativeModules?.joinToString { it.getName() },
            "React Native bundle" to (reactHost.jsBundleFile ?: "the one packaged in the app"),
        )
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/start-$mode.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ZendaVex started in $mode mode ==")
        (report + ("screenshot" to "${file.path} (${decor.width}x${decor.height})")).forEach { (k, v) -> println("  $k: $v") }
        check(decor.visibility == View.VISIBLE)
    }
}
