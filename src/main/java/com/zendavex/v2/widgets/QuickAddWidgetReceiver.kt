/*
 * Routes the system's app-widget broadcasts for this receiver to one QuickAddWidget instance for
 * rendering.
 */
package com.zendavex.v2.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class QuickAddWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = QuickAddWidget()
}
