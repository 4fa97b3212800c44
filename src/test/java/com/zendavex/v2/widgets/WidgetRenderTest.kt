package com.zendavex.v2.widgets

import android.widget.LinearLayout
import com.getcapacitor.JSArray
import com.zendavex.v2.R
import com.zendavex.v2.testing.PluginHost
import com.zendavex.v2.testing.json
import com.zendavex.v2.widgets.WidgetTestHost.clickAll
import com.zendavex.v2.widgets.WidgetTestHost.imageResources
import com.zendavex.v2.widgets.WidgetTestHost.place
import com.zendavex.v2.widgets.WidgetTestHost.shown
import com.zendavex.v2.widgets.WidgetTestHost.texts
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetRenderTest {
    @Before fun setUp() = WidgetTestHost.setUp()
    @After fun tearDown() = WidgetTestHost.tearDown()

    @Test
    fun streakWidgetsAskToSignInThenShowWhatUpdateStreakDataStored() {
        val practice = place(PracticeWidgetReceiver::class.java, 160, 160)
        val contribution = place(StreakContributionWidgetReceiver::class.java, 320, 160)
        for (id in listOf(practice, contribution)) {
            val view = shown(id, "Log In to Continue")
            assertEquals(listOf("zendavex://sign_in"), clickAll(view))
        }

        val plugin = PluginHost(WidgetsPlugin::class.java)
        plugin.answer(plugin.call("Widgets", "setAuthToken", json("authToken" to "token", "backendUrl" to "http://127.0.0.1:9"))).ok()
        val today = JSArray().put(json("date" to widgetDateString(Calendar.getInstance()), "count" to 10, "goal" to 10, "metGoal" to true))
        plugin.answer(plugin.call(
            "Widgets", "updateStreakData",
            json("knowledgeBaseId" to "kb1", "streakDays" to 5, "hasHitStreakGoal" to true,
                "cardsRemaining" to 0, "cardsRemainingToDailyTarget" to 4, "streakHistory" to today),
        )).ok()

        for (id in listOf(practice, contribution)) {
            // An update started by setAuthToken may show the streak before the remaining counts are stored.
            val view = shown(id, "4 extra for today")
            assertTrue(texts(view).toString(), "5 days" in texts(view))
            assertTrue(R.drawable.pracitce_widget_streak_success in imageResources(view))
            assertEquals(listOf("zendavex://shortcut/flashcard_home"), clickAll(view))
        }
        // The contribution grid: 30 days in 5 rows of 6.
        val grid = WidgetTestHost.views(shown(contribution, "5 days"))
        assertEquals(5, grid.count { it is LinearLayout && it.childCount == 6 })
    }

    @Test
    fun quickAddAndShortcutsOpenTheirShortcuts() {
        val quickAdd = shown(place(QuickAddWidgetReceiver::class.java, 150, 110), "Quick Add")
        assertEquals(listOf("zendavex://shortcut/quick_add"), clickAll(quickAdd))
        val shortcuts = shown(place(ShortcutsWidgetReceiver::class.java, 320, 160), "Handwritten")
        assertEquals(
            listOf("global_queue", "daily_document", "quick_add", "search", "handwritten_document")
                .map { "zendavex://shortcut/$it" },
            clickAll(shortcuts),
        )
    }
}
