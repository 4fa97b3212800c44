/*
 * Drives the Widgets bridge plugin through AppStart.call and checks both what it writes to
 * AppDataStore and what placed home-screen widgets render through WidgetTestHost. A test may seed
 * the store directly, place widget receivers at a size, call a plugin method, then wait for a view
 * showing some text and inspect its texts, images and click targets. The host is set up in the
 * initializer before AppStart builds the app. After each test the host is torn down, the default
 * time zone is restored and a fresh process is started, so no state crosses tests.
 */
package com.zendavex.v2.bridge

import android.appwidget.AppWidgetManager
import android.widget.LinearLayout
import com.sun.net.httpserver.HttpServer
import com.zendavex.v2.AppDataStore
import com.zendavex.v2.R
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.testing.AppStart
import com.zendavex.v2.testing.resolved
import com.zendavex.v2.widgets.PracticeWidgetReceiver
import com.zendavex.v2.widgets.QuickAddWidgetReceiver
import com.zendavex.v2.widgets.ShortcutsWidgetReceiver
import com.zendavex.v2.widgets.StreakContributionWidgetReceiver
import com.zendavex.v2.widgets.StreakHistoryDay
import com.zendavex.v2.widgets.WidgetTestHost
import com.zendavex.v2.widgets.WidgetTestHost.clickAll
import com.zendavex.v2.widgets.WidgetTestHost.imageResources
import com.zendavex.v2.widgets.WidgetTestHost.place
import com.zendavex.v2.widgets.WidgetTestHost.shown
import com.zendavex.v2.widgets.WidgetTestHost.texts
import com.zendavex.v2.widgets.WidgetTestHost.views
import com.zendavex.v2.widgets.WidgetTestHost.waitFor
import com.zendavex.v2.widgets.WidgetsPlugin
import com.zendavex.v2.widgets.parseStreakHistoryJson
import com.zendavex.v2.widgets.widgetDateString
import java.net.InetSocketAddress
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
class WidgetsBridgeTest {
    // The widget host's set-up comes before the app starts (it puts a fresh keystore in place).
    init { WidgetTestHost.setUp() }
    private val start = AppStart()
    private val store = AppDataStore(start.app)
    /**
     * Saved so that endProcess can restore it after the test that shifts the default zone to reach
     * a morning hour.
     */
    private val zone = TimeZone.getDefault()

    /**
     * Returns the resolved result of the call; the rejection test calls start.call itself so it
     * can read the error object.
     */
    private fun widgets(method: String, options: JSONObject = JSONObject()): JSONObject =
        start.call("Widgets", method, options).resolved()

    // A placed widget first draws the state its session loaded, then again once it reads what
    // provideGlance wrote.
    private fun settle() = repeat(10) { WidgetTestHost.idle(100) }

    @After
    fun endProcess() {
        // Undoes the three kinds of global state a test may touch: the widget host, the default
        // time zone and the app process.
        WidgetTestHost.tearDown()
        TimeZone.setDefault(zone)
        AppStart.freshProcess()
    }

    @Test
    fun updateStreakDataStoresTheStreakAndItsHistory() {
        // The history mixes one full entry, a bare number, an entry with no date and a dated entry
        // carrying only metGoal, so parsing must keep only the two dated objects.
        val history = JSONArray().put(JSONObject().put("date", "2024-03-09").put("count", 3).put("goal", 5))
            .put(7).put(JSONObject().put("count", 1)).put(JSONObject().put("date", "2024-03-10").put("metGoal", true))
        widgets("updateStreakData", JSONObject().put("knowledgeBaseId", "kb1").put("streakDays", 4).put("hasHitStreakGoal", true)
            .put("cardsRemaining", 2).put("nextDayStartsAt", 6).put("streakHistory", history))
        // Each scalar option lands in its own store field, and nextDayStartsAt is read back as the
        // next-day start hour.
        assertEquals(listOf("kb1", 4, true, 2, 6), listOf(store.getWidgetKnowledgeBaseId(), store.getStreakDays(),
            store.getHasHitStreakGoal(), store.getCardsRemaining(), store.getNextDayStartsAtHour()))
        // The second day keeps a null count and goal, so missing fields stay null rather than
        // becoming zero.
        assertEquals(listOf(StreakHistoryDay("2024-03-09", 3, 5), StreakHistoryDay("2024-03-10", null, null, true)),
            parseStreakHistoryJson(store.getStreakHistoryJson()))
    }

    @Test
    fun getStoredWidgetDataAnswersWhatIsStored() {
        // Seeded straight into the store so the bridge only reads; the history entries need no
        // real dates.
        store.updateWidgetData(3, false, "kb2", """[{"date":"a","count":1,"metGoal":false},{"date":"b","metGoal":true}]""")
        store.setHourOverride(21)
        store.setForceWidgetServerFetch(true)
        val data = widgets("getStoredWidgetData")
        assertEquals(listOf("kb2", 3, false, 21, true), listOf(data.get("knowledgeBaseId"), data.get("streakDays"),
            data.get("hasHitStreakGoal"), data.get("hourOverride"), data.get("forceWidgetServerFetch")))
        // History comes back as parsed objects in stored order, not as the raw string.
        assertEquals(listOf("a", "b"), data.getJSONArray("streakHistory").let { h -> List(h.length()) { h.getJSONObject(it).getString("date") } })
        // An empty stored history string still answers with an empty array.
        store.updateWidgetData(3, false, "kb2", "")
        assertEquals(0, widgets("getStoredWidgetData").getJSONArray("streakHistory").length())
    }

    @Test
    fun streakWidgetsAskToSignInThenShowWhatUpdateStreakDataStored() {
        val practice = place(PracticeWidgetReceiver::class.java, 160, 160)
        val contribution = place(StreakContributionWidgetReceiver::class.java, 320, 160)
        // Both streak widgets start logged out, and each sends its only click to the sign-in link.
        for (id in listOf(practice, contribution)) {
            assertEquals(listOf("zendavex://sign_in"), clickAll(shown(id, "Log In to Continue")))
        }

        widgets("setAuthToken", JSONObject().put("authToken", "token").put("backendUrl", "http://127.0.0.1:9"))
        // Dated with widgetDateString of the current calendar so the entry counts as today's.
        val today = JSONArray().put(JSONObject().put("date", widgetDateString(Calendar.getInstance())).put("count", 10).put("goal", 10).put("metGoal", true))
        // cardsRemainingToDailyTarget 4 produces the "4 extra for today" text waited on below,
        // even though cardsRemaining is 0; streakDays 5 gives "5 days".
        widgets("updateStreakData", JSONObject().put("knowledgeBaseId", "kb1").put("streakDays", 5).put("hasHitStreakGoal", true)
            .put("cardsRemaining", 0).put("cardsRemainingToDailyTarget", 4).put("streakHistory", today))
        for (id in listOf(practice, contribution)) {
            // An update started by setAuthToken may show the streak before the remaining counts are stored.
            val view = shown(id, "4 extra for today")
            assertTrue(texts(view).toString(), "5 days" in texts(view))
            // With the goal met, the success streak image is shown.
            assertTrue(R.drawable.pracitce_widget_streak_success in imageResources(view))
            // Once logged in, every click target on the widget opens the flashcard home shortcut.
            assertEquals(listOf("zendavex://shortcut/flashcard_home"), clickAll(view))
        }
        // The contribution grid: 30 days in 5 rows of 6.
        assertEquals(5, views(shown(contribution, "5 days")).count { it is LinearLayout && it.childCount == 6 })
    }

    @Test
    fun quickAddAndShortcutsWidgetsOpenTheirShortcuts() {
        // Neither widget needs a login: each is placed, waited on by its label, and all of its
        // click targets are collected in order.
        assertEquals(listOf("zendavex://shortcut/quick_add"), clickAll(shown(place(QuickAddWidgetReceiver::class.java, 150, 110), "Quick Add")))
        val shortcuts = shown(place(ShortcutsWidgetReceiver::class.java, 320, 160), "Handwritten")
        assertEquals(listOf("global_queue", "daily_document", "quick_add", "search", "handwritten_document").map { "zendavex://shortcut/$it" },
            clickAll(shortcuts))
    }

    @Test
    fun hourOverrideTakesTheClocksPlaceInThePracticeWidget() {
        // The clock in the morning: a zone where it is now 09:xx.
        val offset = (33 - ZonedDateTime.now(ZoneOffset.UTC).hour) % 24
        // Offsets above 12 wrap to negative ones, which keeps the value inside the range
        // ZoneOffset accepts.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(if (offset > 12) offset - 24 else offset)))
        // Logged in before placing, so the widget draws the streak rather than the sign-in prompt.
        store.setSecureAuthToken("tok")
        store.setWidgetIsLoggedIn(true)
        val widget = place(PracticeWidgetReceiver::class.java, 160, 160)
        // A streak whose goal is still open.
        widgets("updateStreakData", JSONObject().put("knowledgeBaseId", "kb1").put("streakDays", 3).put("hasHitStreakGoal", false))
        // Polls the manager's current view for the widget until it contains the given image; the
        // lambda describes the wait for a failure message.
        fun showsStreakImage(image: Int) = waitFor({ "the widget to show streak image $image" }) {
            shadowOf(AppWidgetManager.getInstance(start.app)).getViewFor(widget)?.takeIf { image in imageResources(it) }
        }
        // With the goal open at 09:xx the image is neutral; an override of 20 turns it red, and
        // clearing the override returns it to the clock's neutral image.
        showsStreakImage(R.drawable.practice_widget_streak_neutral)
        widgets("setHourOverride", JSONObject().put("hour24", 20))
        showsStreakImage(R.drawable.practice_widget_streak_red)
        widgets("clearHourOverride")
        showsStreakImage(R.drawable.practice_widget_streak_neutral)
    }

    @Test
    fun newlyPlacedStreakWidgetsShowTheStreakTheyLoad() {
        // Port 0 lets the OS pick a free port, and the single context answers the streak-data path
        // with a fixed 23-day streak.
        val backend = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/widgets/get_streak_data") { exchange ->
                val body = """{"data":{"knowledgeBaseId":"kb1","streakDays":23,"hasHitStreakGoal":false,"cardsRemaining":3}}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // Points the widgets at this server so that newly placed ones can fetch the 23-day
            // streak from it.
            widgets("setAuthToken", JSONObject().put("authToken", "tok").put("backendUrl", "http://127.0.0.1:${backend.address.port}"))
            shown(place(PracticeWidgetReceiver::class.java, 160, 160), "23 days")
            shown(place(StreakContributionWidgetReceiver::class.java, 320, 160), "23 days")
        } finally {
            // Stopped in finally so that a failed wait does not leave the port bound.
            backend.stop(0)
        }
    }

    @Test
    fun setCardsRemainingStoresTheCountAndRejectsNone() {
        // Called with no options at all, so the rejected result object is read directly rather
        // than through widgets().
        val rejected = start.call("Widgets", "setCardsRemaining")
        assertFalse(rejected.getBoolean("success"))
        assertEquals("Missing remaining", rejected.getJSONObject("error").getString("message"))
        widgets("setCardsRemaining", JSONObject().put("remaining", 12))
        assertEquals(12, store.getCardsRemaining())
    }

    @Test
    fun clearWidgetDataEmptiesTheWidgetStore() {
        store.updateWidgetData(5, true, "kb3", """[{"date":"a","metGoal":true}]""")
        widgets("clearWidgetData")
        // A cleared history reads back as an empty JSON array string, not an empty string.
        assertEquals(listOf(0, false, "[]"), listOf(store.getStreakDays(), store.getHasHitStreakGoal(), store.getStreakHistoryJson()))
    }

    @Test
    fun setAuthTokenLogsTheWidgetsIn() {
        val widget = place(PracticeWidgetReceiver::class.java, 160, 160)
        shown(widget, "Log In to Continue")
        // Lets the logged-out widget finish both of its draws first, so that the login below is
        // what changes the view.
        settle()
        widgets("setAuthToken", JSONObject().put("authToken", "tok").put("backendUrl", "https://api.notes.example"))
        assertEquals(listOf("tok", "https://api.notes.example"), listOf(store.getSecureAuthToken(), store.getBackendUrl()))
        // Besides storing the token and URL, setAuthToken leaves the plugin reporting logged in.
        assertTrue(WidgetsPlugin.isLoggedIn(start.app))
        shown(widget, "Let's start now!")
    }

    @Test
    fun unsetAuthTokenLogsTheWidgetsOut() {
        store.setSecureAuthToken("tok")
        store.setWidgetIsLoggedIn(true)
        val widget = place(PracticeWidgetReceiver::class.java, 160, 160)
        shown(widget, "Let's start now!")
        settle()
        // Stored after the widget drew, so clearing it leaves the widget's streak values as they were.
        store.setCardsRemaining(4)
        widgets("unsetAuthToken")
        // Logging out clears the token and resets cards remaining to 0.
        assertEquals(listOf(null, 0), listOf(store.getSecureAuthToken(), store.getCardsRemaining()))
        assertFalse(WidgetsPlugin.isLoggedIn(start.app))
        shown(widget, "Log In to Continue")
    }

    @Test
    fun requestPinWidgetAsksTheLauncher() {
        // Pinning is enabled here; without this call the launcher reports pinning as unsupported,
        // which the next test relies on.
        shadowOf(AppWidgetManager.getInstance(start.app)).setRequestPinAppWidgetSupported(true)
        val pinned = widgets("requestPinWidget")
        assertEquals(true to "Widget pin request initiated", pinned.getBoolean("success") to pinned.getString("message"))
    }

    @Test
    fun isWidgetPinningAvailableSaysWhyNot() {
        val answer = widgets("isWidgetPinningAvailable")
        assertEquals(false to "Launcher does not support widget pinning", answer.getBoolean("available") to answer.getString("reason"))
    }
}
