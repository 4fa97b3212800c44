/*
 * Routes the system's app-widget broadcasts for this receiver to a ShortcutsWidget instance for
 * rendering.
 */
package com.zendavex.v2.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class ShortcutsWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ShortcutsWidget()
}
