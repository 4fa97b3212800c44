package com.zendavex.v2.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.getcapacitor.Bridge
import com.getcapacitor.CapConfig
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginHandle
import com.getcapacitor.PluginResult
import com.zendavex.v2.host.AndroidKeyStoreStandIn
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** What a widget test starts as the host would (keystore, androidx.startup) and resets after. */
object WidgetTestHost {
    val context get() = RuntimeEnvironment.getApplication()

    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // As on a device, the app runs in the process named after its package (WorkManager runs work
        // only in that process).
        context.applicationInfo.processName = context.packageName
        resetStatics()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zendavex.v2.androidx-startup")
    }

    fun tearDown() {
        WorkManager.getInstance(context).cancelAllWork()
        idle(200)
        resetStatics()
    }

    // WorkManager's and androidx.startup's statics outlive a test in one sandbox.
    private fun resetStatics() {
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
    }

    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(ms / 5)
    }

    fun <T> waitFor(what: () -> String, get: () -> T?): T {
        repeat(300) { get()?.let { return it }; idle(100) }
        throw AssertionError("timed out waiting for ${what()}")
    }

    private var nextWidgetId = 1

    /** Places a widget of [receiver] on the home screen and sends the update a launcher triggers. */
    fun place(receiver: Class<*>, widthDp: Int, heightDp: Int): Int {
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(context, receiver); minWidth = widthDp; minHeight = heightDp
        }
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        manager.addInstalledProvider(info)
        val id = nextWidgetId++
        manager.addBoundWidget(id, info)
        // The update broadcast goes to this receiver alone (Robolectric hands an explicit broadcast
        // to every receiver whose filter matches).
        val receiver = receiver.getDeclaredConstructor().newInstance() as BroadcastReceiver
        receiver.setPendingResult(ReflectionHelpers.callStaticMethod(
            ShadowBroadcastPendingResult::class.java, "create",
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(String::class.java, null),
            ClassParameter.from(Bundle::class.java, null), ClassParameter.from(Boolean::class.java, false),
        ))
        receiver.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /** Waits until the widget's drawn views show [text]; returns the root view. */
    fun shown(id: Int, text: String): View {
        val view = { shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id) }
        return waitFor({ "widget $id to show \"$text\"; it shows ${view()?.let(::texts)}" }) { view()?.takeIf { text in texts(it) } }
    }

    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    fun imageResources(root: View) =
        views(root).filterIsInstance<ImageView>().map { ReflectionHelpers.getField<Int>(it, "mResource") }

    /** Clicks each clickable view and returns the data of the activity intents they start. */
    fun clickAll(root: View): List<String?> = views(root).filter { it.hasOnClickListeners() }.map {
        it.performClick()
        idle(10)
        shadowOf(context).nextStartedActivity?.dataString
    }
}

/**
 * Drives WidgetsPlugin as Capacitor's bridge does: its PluginHandle invokes the @PluginMethod with a
 * PluginCall whose MessageHandler keeps the response. The Bridge is a bare instance holding the
 * activity and config (the WebView side of the bridge plays no part in these calls).
 */
class PluginDriver(activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).get()) {
    private val responses = CopyOnWriteArrayList<Pair<PluginResult?, PluginResult?>>()
    private val bridge = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").let { field ->
        field.isAccessible = true
        val unsafe = field.get(null)
        unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, Bridge::class.java) as Bridge
    }
    private val handle: PluginHandle

    init {
        ReflectionHelpers.setField(bridge, "context", activity)
        ReflectionHelpers.setField(bridge, "config", CapConfig.Builder(activity).create())
        handle = PluginHandle(bridge, WidgetsPlugin())
    }

    private val handler = object : MessageHandler(bridge, WebView(activity), null) {
        override fun sendResponseMessage(call: PluginCall, success: PluginResult?, error: PluginResult?) {
            responses += success to error
        }
    }

    /** Returns the resolved data, or throws an AssertionError with the reject message. */
    fun call(method: String, data: JSObject = JSObject()): JSObject {
        val (success, error) = response(method, data)
        if (error != null) throw AssertionError("$method rejected: ${JSObject(error.toString()).getString("message")}")
        return JSObject(success?.toString() ?: "{}")
    }

    fun rejection(method: String, data: JSObject = JSObject()): String? =
        response(method, data).second?.let { JSObject(it.toString()).getString("message") }

    private fun response(method: String, data: JSObject): Pair<PluginResult?, PluginResult?> {
        val before = responses.size
        handle.invoke(method, PluginCall(handler, "Widgets", "cb$before", method, data))
        return WidgetTestHost.waitFor({ "$method to settle" }) { responses.getOrNull(before) }
    }
}

fun js(vararg pairs: Pair<String, Any?>) = JSObject().apply { pairs.forEach { (k, v) -> put(k, v) } }
