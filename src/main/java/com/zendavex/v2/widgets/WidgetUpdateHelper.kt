/*
 * Pushes one snapshot of stored streak data to every placed PracticeWidget and
 * StreakContributionWidget. refreshAllStreakWidgets collects the glance ids for both widget
 * classes and loads the streak data once. It schedules the next day rollover only when at least
 * one widget exists, then writes the state and redraws each id. refreshStreakWidgets runs that
 * work in a new IO coroutine, so code that cannot suspend can trigger it, and failures there are
 * only logged.
 */
package com.zendavex.v2.widgets

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidgetManager
import com.zendavex.v2.AppDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object WidgetUpdateHelper {

    /**
     * Refreshes all streak-aware home-screen widgets with the streak data
     * stored in the app's data store.
     */
    suspend fun refreshAllStreakWidgets(context: Context) {
        try {
            val manager = GlanceAppWidgetManager(context)
            val widgets = listOf(
                PracticeWidget() to manager.getGlanceIds(PracticeWidget::class.java),
                StreakContributionWidget() to manager.getGlanceIds(StreakContributionWidget::class.java),
            )
            val dataStore = AppDataStore(context)
            // Loaded once and shared by every id, so all widget instances show the same values.
            val streakData = loadStreakData(dataStore, null)

            // With ids summed across both classes, 0 practice plus 2 contribution ids gives 2 and
            // schedules the rollover, while 0 in total skips it.
            widgets
                .sumOf { it.second.size }
                .takeIf { it > 0 }
                ?.let { scheduleNextStreakWidgetRollover(context, streakData.nextDayStartsAtHour) }

            Log.d(
                "WidgetUpdateHelper",
                "Refreshing ${widgets.sumOf { it.second.size }} widgets: " +
                    "streakDays=${streakData.streakDays}, hasHitGoal=${streakData.hasHitStreakGoal}, " +
                    "cardsRemaining=${streakData.cardsRemaining}",
            )

            widgets.forEach { (widget, ids) ->
                ids.forEach { id ->
                    writeStreakDataToWidgetState(context, id, streakData)
                    widget.update(context, id)
                }
            }
        } catch (e: Exception) {
            Log.e("WidgetUpdateHelper", "Widget update failed: ${e.message}", e)
            // Rethrown after logging so that callers still see the failure.
            throw e
        }
    }
}

/**
 * Refreshes widgets from any context (e.g. Activity, Service)
 */
fun refreshStreakWidgets(context: Context) {
    // A new scope not tied to the caller's lifecycle, so this returns at once, before the refresh
    // completes.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            WidgetUpdateHelper.refreshAllStreakWidgets(context)
        } catch (e: Exception) {
            Log.e("WidgetRefresher", "Failed to refresh widgets: ${e.message}", e)
        }
    }
}
