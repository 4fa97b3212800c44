/*
 * Hosts StreakContributionWidget and, on top of the base receiver's usual widget broadcasts, calls
 * WidgetUpdateHelper.refreshAllStreakWidgets when the configuration or UI mode changes, so
 * theme-dependent colors and drawables follow the new setting.
 */
package com.zendavex.v2.widgets

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StreakContributionWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = StreakContributionWidget()

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action != Intent.ACTION_CONFIGURATION_CHANGED &&
            intent.action != "android.app.action.UI_MODE_CHANGED"
        ) {
            return
        }

        // goAsync keeps the broadcast alive past onReceive; finish in the finally block releases
        // it whether the refresh succeeds or throws.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                WidgetUpdateHelper.refreshAllStreakWidgets(context)
            } catch (e: Exception) {
                Log.e("StreakContributionWidgetReceiver", "Failed to refresh widgets: ${e.message}", e)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
