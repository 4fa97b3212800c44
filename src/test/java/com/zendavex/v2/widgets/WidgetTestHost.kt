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
import android.widget.ImageView
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.zendavex.v2.host.AndroidKeyStoreStandIn
import java.time.Duration
import java.util.concurrent.Future
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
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
        // Runs the androidx.startup initializers (WorkManager among them) as the provider would at
        // process start; it comes after resetStatics so new instances are made.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zendavex.v2.androidx-startup")
    }

    fun tearDown() {
        // Work is cancelled and the looper run before the statics go, so cancelled workers settle
        // inside this test.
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

    /**
     * idleFor moves the main looper's clock by ms; the real sleep of ms / 5 (20 ms for idle(100))
     * gives worker and receiver threads time to run.
     */
    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(ms / 5)
    }

    fun <T> waitFor(what: () -> String, get: () -> T?): T {
        // 300 tries of idle(100) allow 30 s of looper time and about 6 s of real sleep.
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
        send(receiver, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /**
     * Hands [intent] to a new [receiver] alone, as the system delivers a broadcast (Robolectric hands
     * an explicit broadcast to every receiver whose filter matches); the future completes when it finishes.
     */
    fun send(receiver: Class<*>, intent: Intent): Future<*> {
        // A pending result made by hand, so a receiver that calls goAsync() works and its finish()
        // completes the returned future.
        val result = ReflectionHelpers.callStaticMethod<BroadcastReceiver.PendingResult>(
            ShadowBroadcastPendingResult::class.java, "create",
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(String::class.java, null),
            ClassParameter.from(Bundle::class.java, null), ClassParameter.from(Boolean::class.java, false),
        )
        (receiver.getDeclaredConstructor().newInstance() as BroadcastReceiver).apply { setPendingResult(result) }
            .onReceive(context, intent)
        return Shadow.extract<ShadowBroadcastPendingResult>(result).future
    }

    /** Waits until the widget's drawn views show [text]; returns the root view. */
    fun shown(id: Int, text: String): View {
        val view = { shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id) }
        // On timeout the message lists the texts the widget shows at that moment.
        return waitFor({ "widget $id to show \"$text\"; it shows ${view()?.let(::texts)}" }) { view()?.takeIf { text in texts(it) } }
    }

    /**
     * Depth first, each parent before its children.
     */
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    fun imageResources(root: View) =
        views(root).filterIsInstance<ImageView>().map { ReflectionHelpers.getField<Int>(it, "mResource") }

    /** Clicks each clickable view and returns the data of the activity intents they start. */
    fun clickAll(root: View): List<String?> = views(root).filter { it.hasOnClickListeners() }.map {
        it.performClick()
        idle(10)
        // nextStartedActivity consumes the intent; null means the click started no activity.
        shadowOf(context).nextStartedActivity?.dataString
    }
}
