package com.zendavex.v2.widgets

import com.getcapacitor.JSObject
import com.sun.net.httpserver.HttpServer
import com.zendavex.v2.AppDataStore
import com.zendavex.v2.testing.PluginHost
import com.zendavex.v2.testing.json
import java.net.InetSocketAddress
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    private val context get() = WidgetTestHost.context
    private var server: HttpServer? = null
    private val requests = mutableListOf<Pair<String?, String>>()

    @Before fun setUp() = WidgetTestHost.setUp()

    @After fun tearDown() {
        server?.stop(0)
        WidgetTestHost.tearDown()
    }

    private fun at(hour: Int, minute: Int) =
        ZonedDateTime.of(2024, 3, 10, hour, minute, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli()

    private fun streak(hit: Boolean, count: Int?, goal: Int?, toTarget: Int = 0) = StreakData(
        streakDays = 3, hasHitStreakGoal = hit, lastUpdated = at(3, 30), cardsRemaining = 0,
        cardsRemainingToDailyTarget = toTarget, streakHistory = listOf(StreakHistoryDay("d", count, goal)),
        nextDayStartsAtHour = 4,
    )

    @Test
    fun bottomMessageAndGoalFlagFollowTheQueueDay() {
        fun message(data: StreakData, now: Long = at(3, 59)) = getWidgetBottomMessage(data, now, ZoneOffset.UTC)
        assertEquals("3 cards to hit streak", message(streak(false, 2, 5)))
        assertEquals("1 card to hit streak", message(streak(false, 4, 5)))
        assertEquals("6 extra for today", message(streak(true, 5, 5, toTarget = 6)))
        assertEquals("Hit goal", message(streak(true, 5, 5)))
        assertEquals("Let's start now!", message(streak(false, 2, null)))
        // 04:00 starts the next queue day: the data written at 03:30 is stale.
        assertEquals("Let's start now!", message(streak(false, 2, 5), at(4, 0)))

        val hit = streak(true, 5, 5)
        assertTrue(clearedIfFromPreviousQueueDay(hit, at(3, 59), ZoneOffset.UTC).hasHitStreakGoal)
        val cleared = clearedIfFromPreviousQueueDay(hit, at(4, 0), ZoneOffset.UTC)
        assertEquals(hit.copy(hasHitStreakGoal = false), cleared)
    }

    @Test
    fun normalizedHistoryHoldsThirtyDaysEndingOnTheGivenDate() {
        val history = listOf(
            StreakHistoryDay("Mon Mar 04 2024", count = 3, metGoal = true),
            StreakHistoryDay("Sun Feb 04 2024", metGoal = true),
            StreakHistoryDay("Tue Mar 05 2024", count = 1),
            StreakHistoryDay("Tue Mar 05 2024", count = 2),
        )
        val days = normalizedStreakHistory(history, "Tue Mar 05 2024")
        assertEquals(30, days.size)
        assertEquals("Mon Feb 05 2024", days.first().date)
        assertTrue(days.any { it.date == "Thu Feb 29 2024" })
        assertEquals(history[0], days[28])
        assertEquals(2, days[29].count)
        assertEquals(1, days.count { it.metGoal })
    }

    private fun serve(knowledgeBaseId: String) {
        val body = """{"data":{"knowledgeBaseId":"$knowledgeBaseId","streakDays":7,"hasHitStreakGoal":false,
            "cardsRemaining":3,"nextDayStartsAt":5,"streakHistory":[{"date":"d","count":2,"goal":5}]}}"""
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/widgets/get_streak_data") { exchange ->
                requests += exchange.requestHeaders.getFirst("x-auth-token") to exchange.requestBody.readBytes().decodeToString()
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    private fun PluginHost.widgets(method: String, data: JSObject = JSObject()) = answer(call("Widgets", method, data))

    private fun login(plugin: PluginHost) = plugin.widgets(
        "setAuthToken", json("authToken" to "token", "backendUrl" to "http://127.0.0.1:${server!!.address.port}"),
    ).ok()

    private fun streakData() = runBlocking { WidgetDataHelper(context).getStreakData() }

    @Test
    fun dataHelperSeedsFromServerThenTrustsRecentLocalDataUnlessInconsistent() {
        serve("kb1")
        val plugin = PluginHost(WidgetsPlugin::class.java)
        login(plugin)
        val seeded = streakData()
        assertEquals(listOf("token" to "{}"), requests)
        assertEquals(listOf(StreakHistoryDay("d", 2, 5)), seeded.streakHistory)
        assertEquals(7 to 5, seeded.streakDays to seeded.nextDayStartsAtHour)
        val store = AppDataStore(context)
        assertEquals("kb1" to 3, store.getWidgetKnowledgeBaseId() to store.getCardsRemaining())

        plugin.widgets("updateStreakData", json("knowledgeBaseId" to "kb1", "streakDays" to 9, "hasHitStreakGoal" to false)).ok()
        assertEquals(9, streakData().streakDays)
        assertEquals(1, requests.size)

        // A goal marked hit with cards still remaining is refetched.
        plugin.widgets("updateStreakData", json("knowledgeBaseId" to "kb1", "streakDays" to 9, "hasHitStreakGoal" to true)).ok()
        assertEquals(7, streakData().streakDays)
        assertEquals("token" to """{"knowledgeBaseId":"kb1"}""", requests.last())
    }

    @Test
    fun forcedFetchForAnotherKnowledgeBaseKeepsTheCache() {
        serve("kb1")
        val plugin = PluginHost(WidgetsPlugin::class.java)
        login(plugin)
        plugin.widgets("updateStreakData", json("knowledgeBaseId" to "kb2", "streakDays" to 4, "hasHitStreakGoal" to false)).ok()
        plugin.widgets("setForceWidgetServerFetch", json("enabled" to true)).ok()
        assertEquals(4, streakData().streakDays)
        assertTrue(requests.isNotEmpty())
        assertEquals("kb2", AppDataStore(context).getWidgetKnowledgeBaseId())
    }

    @Test
    fun pluginRejectsMissingArgumentsAndStoresWhatItIsGiven() {
        val plugin = PluginHost(WidgetsPlugin::class.java)
        assertEquals("Missing knowledgeBaseId", plugin.widgets("updateStreakData", json("streakDays" to 1, "hasHitStreakGoal" to true)).message)
        assertEquals("Missing streakDays", plugin.widgets("updateStreakData", json("knowledgeBaseId" to "kb", "hasHitStreakGoal" to true)).message)
        assertEquals("Missing hasHitStreakGoal", plugin.widgets("updateStreakData", json("knowledgeBaseId" to "kb", "streakDays" to 1)).message)
        assertEquals("Missing hour24", plugin.widgets("setHourOverride").message)
        assertEquals("Missing remaining", plugin.widgets("setCardsRemaining").message)
        assertEquals("Missing authToken", plugin.widgets("setAuthToken", json("backendUrl" to "http://127.0.0.1:9")).message)
        assertEquals("Missing backendUrl", plugin.widgets("setAuthToken", json("authToken" to "t")).message)
        assertEquals("Missing enabled", plugin.widgets("setForceWidgetServerFetch").message)

        plugin.widgets("updateStreakData", json("knowledgeBaseId" to "kb", "streakDays" to 2, "hasHitStreakGoal" to true, "cardsRemainingToDailyTarget" to 6)).ok()
        plugin.widgets("setHourOverride", json("hour24" to 19)).ok()
        plugin.widgets("setCardsRemaining", json("remaining" to 8)).ok()
        val stored = plugin.widgets("getStoredWidgetData").ok()
        assertEquals("kb", stored.getString("knowledgeBaseId"))
        assertEquals(listOf(2, 8, 6, 19), listOf("streakDays", "cardsRemaining", "cardsRemainingToDailyTarget", "hourOverride").map { stored.getInt(it) })
        assertEquals(0, stored.getJSONArray("streakHistory").length())
        plugin.widgets("clearHourOverride").ok()
        assertFalse(plugin.widgets("getStoredWidgetData").ok().has("hourOverride"))
        plugin.widgets("clearWidgetData").ok()
        assertEquals(0, plugin.widgets("getStoredWidgetData").ok().getInt("streakDays"))
    }

    @Test
    fun authTokenSetsAndUnsetsTheWidgetLogin() {
        val plugin = PluginHost(WidgetsPlugin::class.java)
        plugin.widgets("setAuthToken", json("authToken" to "t", "backendUrl" to "http://127.0.0.1:9")).ok()
        assertTrue(WidgetsPlugin.isLoggedIn(context))
        assertTrue(WidgetDataHelper(context).isLoggedIn())
        plugin.widgets("updateStreakData", json("knowledgeBaseId" to "kb", "streakDays" to 2, "hasHitStreakGoal" to true)).ok()
        plugin.widgets("unsetAuthToken").ok()
        assertFalse(WidgetsPlugin.isLoggedIn(context))
        assertNull(AppDataStore(context).getBackendUrl())
        assertEquals(0, AppDataStore(context).getStreakDays())
        // A plugin loaded later takes the login state from the stored token.
        AppDataStore(context).setWidgetIsLoggedIn(true)
        PluginHost(WidgetsPlugin::class.java)
        assertFalse(WidgetsPlugin.isLoggedIn(context))
    }

    @Test
    fun pinningFollowsTheLauncher() {
        val plugin = PluginHost(WidgetsPlugin::class.java)
        assertFalse(plugin.widgets("isWidgetPinningAvailable").ok().getBoolean("available"))
        assertFalse(plugin.widgets("requestPinWidget").ok().getBoolean("success"))
        shadowOf(android.appwidget.AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(true)
        val available = plugin.widgets("isWidgetPinningAvailable").ok()
        assertTrue(available.getBoolean("available") && !available.has("reason"))
        val pinned = plugin.widgets("requestPinWidget").ok()
        assertEquals(true to "Widget pin request initiated", pinned.getBoolean("success") to pinned.getString("message"))
    }
}
