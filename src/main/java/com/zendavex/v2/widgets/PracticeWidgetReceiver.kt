/*
 * Glance app widget receiver whose widget is a PracticeWidget created with each receiver instance.
 */
package com.zendavex.v2.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PracticeWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = PracticeWidget()
}
