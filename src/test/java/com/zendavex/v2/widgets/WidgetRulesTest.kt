/*
 * Tests of the widget rules. They cover the bottom message and the goal flag for each queue day,
 * the 30-day streak history, and the contribution widget redrawing after a configuration change.
 * They also check when WidgetDataHelper reads from a local HTTP backend and when it uses stored
 * data. Each test starts from WidgetTestHost.setUp, and tearDown stops any server the test started
 * before resetting the host. Server tests call serve before login, because login reads the
 * server's port, and `requests` lets them count fetches.
 */
package com.zendavex.v2.widgets

import android.content.Context
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import com.zendavex.v2.AppDataStore
import com.zendavex.v2.widgets.WidgetTestHost.place
import com.zendavex.v2.widgets.WidgetTestHost.send
import com.zendavex.v2.widgets.WidgetTestHost.shown
import java.net.InetSocketAddress
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    private val context get() = WidgetTestHost.context
    private var server: HttpServer? = null
    /**
     * Each request the local server received, as (x-auth-token header, body); entries are added on
     * the server's handler thread.
     */
    private val requests = mutableListOf<Pair<String?, String>>()

    @Before fun setUp() = WidgetTestHost.setUp()

    @After fun tearDown() {
        server?.stop(0)
        WidgetTestHost.tearDown()
    }

    /**
     * Epoch millis for that time on 10 March 2024 in UTC; the rule tests all pass UTC, so
     * queue-day boundaries fall on exact hours.
     */
    private fun at(hour: Int, minute: Int) =
        ZonedDateTime.of(2024, 3, 10, hour, minute, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli()

    /**
     * Streak data written at 03:30, with the next day starting at 04:00, carrying one history day
     * with the given count and goal; toTarget sets cardsRemainingToDailyTarget.
     */
    private fun streak(hit: Boolean, count: Int?, goal: Int?, toTarget: Int = 0) = StreakData(
        streakDays = 3, hasHitStreakGoal = hit, lastUpdated = at(3, 30), cardsRemaining = 0,
        cardsRemainingToDailyTarget = toTarget, streakHistory = listOf(StreakHistoryDay("d", count, goal)),
        nextDayStartsAtHour = 4,
    )

    @Test
    fun bottomMessageAndGoalFlagFollowTheQueueDay() {
        fun message(data: StreakData, now: Long = at(3, 59)) = getWidgetBottomMessage(data, now, ZoneOffset.UTC)
        // Goal 5 minus count 2 gives 3; count 4 gives 1, and the singular "card" is expected.
        assertEquals("3 cards to hit streak", message(streak(false, 2, 5)))
        assertEquals("1 card to hit streak", message(streak(false, 4, 5)))
        // A hit goal with 6 left to the daily target reports the extras; with 0 left it reports
        // "Hit goal", and a null goal gives the start message.
        assertEquals("6 extra for today", message(streak(true, 5, 5, toTarget = 6)))
        assertEquals("Hit goal", message(streak(true, 5, 5)))
        assertEquals("Let's start now!", message(streak(false, 2, null)))
        // 04:00 starts the next queue day: the data written at 03:30 is stale.
        assertEquals("Let's start now!", message(streak(false, 2, 5), at(4, 0)))

        val hit = streak(true, 5, 5)
        // At 03:59 it is still the queue day of the 03:30 write, so the flag stays set; at 04:00
        // only hasHitStreakGoal is cleared and every other field is unchanged.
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
        // Ending on Tue Mar 05 2024, the 30 days run from Mon Feb 05 and pass through the leap day
        // Feb 29. Mar 04 sits unchanged at index 28, and the two Mar 05 entries give count 2 at
        // index 29. Feb 04 falls outside the range, so only Mar 04's metGoal remains.
        val days = normalizedStreakHistory(history, "Tue Mar 05 2024")
        assertEquals(30, days.size)
        assertEquals("Mon Feb 05 2024", days.first().date)
        assertTrue(days.any { it.date == "Thu Feb 29 2024" })
        assertEquals(history[0], days[28])
        assertEquals(2, days[29].count)
        assertEquals(1, days.count { it.metGoal })
        // An end date that does not parse ends the days today.
        assertEquals(widgetDateString(Calendar.getInstance()), normalizedStreakHistory(history, "").last().date)
    }

    @Test
    fun configurationChangeRedrawsTheContributionWidgetAndAFailedRedrawLeavesTheAppRunning() {
        store.setWidgetIsLoggedIn(true)
        // A 320x160 dp widget; place returns its id.
        val widget = place(StreakContributionWidgetReceiver::class.java, 320, 160)
        shown(widget, "0 days")
        store.updateWidgetData(9, false, "kb1")
        // The future completes when the receiver finishes its pending result; get bounds that wait
        // to 10 s.
        send(StreakContributionWidgetReceiver::class.java, Intent(Intent.ACTION_CONFIGURATION_CHANGED)).get(10, TimeUnit.SECONDS)
        shown(widget, "9 days")

        // A stored value the refresh cannot read makes it throw.
        context.getSharedPreferences("zendavex.widgets", Context.MODE_PRIVATE).edit().putString(AppDataStore.KEY_STREAK_DAYS, "9").commit()
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // A throw could surface on another thread, so uncaught exceptions are collected rather
        // than ending the run; the previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught += e } }
        try {
            send(StreakContributionWidgetReceiver::class.java, Intent("android.app.action.UI_MODE_CHANGED")).get(10, TimeUnit.SECONDS)
            // Runs the main looper for 500 ms so that work posted by the refresh gets a chance to
            // fail.
            WidgetTestHost.idle(500)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Comparing with an empty list puts any collected exceptions into the failure message.
        assertEquals(emptyList<Throwable>(), synchronized(uncaught) { uncaught.toList() })
    }

    private fun serve(knowledgeBaseId: String) {
        // The backend answers 7 streak days, 3 cards remaining, a day start at 5 and one history
        // day, all tagged with the given knowledge base id.
        val body = """{"data":{"knowledgeBaseId":"$knowledgeBaseId","streakDays":7,"hasHitStreakGoal":false,
            "cardsRemaining":3,"nextDayStartsAt":5,"streakHistory":[{"date":"d","count":2,"goal":5}]}}"""
        // Port 0 takes a free port, which login reads back through server.address.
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

    private val store get() = AppDataStore(context)

    /** Signed in as setAuthToken signs in, against the local backend. */
    private fun login() {
        store.setSecureAuthToken("token")
        store.setBackendUrl("http://127.0.0.1:${server!!.address.port}")
    }

    private fun streakData() = runBlocking { WidgetDataHelper(context).getStreakData() }

    @Test
    fun dataHelperSeedsFromServerThenTrustsRecentLocalDataUnlessInconsistent() {
        serve("kb1")
        login()
        val seeded = streakData()
        // With nothing stored, the first read makes exactly one fetch, with the token as header
        // and an empty JSON body.
        assertEquals(listOf("token" to "{}"), requests)
        assertEquals(listOf(StreakHistoryDay("d", 2, 5)), seeded.streakHistory)
        assertEquals(7 to 5, seeded.streakDays to seeded.nextDayStartsAtHour)
        // The fetch also stores the knowledge base id and the 3 cards remaining.
        assertEquals("kb1" to 3, store.getWidgetKnowledgeBaseId() to store.getCardsRemaining())

        // What updateStreakData stores.
        store.updateWidgetData(9, false, "kb1")
        // Recent local data is used as is: 9 days, with no second request.
        assertEquals(9, streakData().streakDays)
        assertEquals(1, requests.size)

        // A goal marked hit with cards still remaining is refetched.
        store.updateWidgetData(9, true, "kb1")
        // The seed stored 3 cards remaining, so a hit goal is inconsistent. The refetch sends kb1
        // in its body, and the server's 7 replaces the stored 9.
        assertEquals(7, streakData().streakDays)
        assertEquals("token" to """{"knowledgeBaseId":"kb1"}""", requests.last())
    }

    @Test
    fun forcedFetchForAnotherKnowledgeBaseKeepsTheCache() {
        serve("kb1")
        login()
        // The server answers for kb1 while the stored data is for kb2. The forced fetch still
        // makes a request, but the stored 4 days and kb2 are kept.
        store.updateWidgetData(4, false, "kb2")
        store.setForceWidgetServerFetch(true)
        assertEquals(4, streakData().streakDays)
        assertTrue(requests.isNotEmpty())
        assertEquals("kb2", store.getWidgetKnowledgeBaseId())
    }
}
