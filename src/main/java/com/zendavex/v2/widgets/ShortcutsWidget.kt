/*
 * Renders a home-screen widget of five shortcut tiles in two rows, where tapping a tile opens an
 * activity through a view intent whose URI ends in that tile's shortcut type. The live widget and
 * its picker preview share one Compose layout inside GlanceTheme, so both look the same. Each tile
 * is drawn by one shared button composable, which builds its own launch intent from the type
 * string it receives.
 */
package com.zendavex.v2.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.background
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.action.clickable
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.zendavex.v2.R

class ShortcutsWidget : GlanceAppWidget() {

    /**
     * Called for each placed widget instance; context and id are not read, so every instance shows
     * the same fixed tiles.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            GlanceTheme { Content() }
        }
    }

    /**
     * Supplies the picker preview with the identical layout, so the preview matches the placed
     * widget.
     */
    override suspend fun providePreview(context: Context, widgetCategory: Int) {
        provideContent {
            GlanceTheme { Content() }
        }
    }

    @Composable
    fun Content() {
        // Both rows carry defaultWeight, so after the 12dp padding and the 8dp gap they split the
        // remaining height equally.
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(GlanceTheme.colors.background)
                .padding(12.dp),
            verticalAlignment = Alignment.Vertical.CenterVertically,
            horizontalAlignment = Alignment.Horizontal.CenterHorizontally
        ) {
            // Row 1: Practice + Daily Doc
            Row(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                // Tiles in a row share width equally after the gaps: with 276dp of inner width,
                // row one gives two tiles of 134dp, and row two, losing 16dp to two gaps, gives
                // three tiles of about 86.7dp.
                ShortcutButton(
                    text = "Practice",
                    icon = R.drawable.ic_practice,
                    shortcutType = "global_queue",
                    modifier = GlanceModifier.defaultWeight()
                )
                Spacer(modifier = GlanceModifier.width(8.dp))
                ShortcutButton(
                    text = "Daily Doc",
                    icon = R.drawable.ic_document,
                    shortcutType = "daily_document",
                    modifier = GlanceModifier.defaultWeight()
                )
            }

            // Vertical gap matches the 8dp horizontal gaps so the tile grid spacing is uniform.
            Spacer(modifier = GlanceModifier.height(8.dp))

            // Row 2: Quick Add + Search + Handwritten
            Row(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                ShortcutButton(
                    text = "Quick Add",
                    icon = R.drawable.ic_add,
                    shortcutType = "quick_add",
                    modifier = GlanceModifier.defaultWeight()
                )
                Spacer(modifier = GlanceModifier.width(8.dp))
                ShortcutButton(
                    text = "Search",
                    icon = R.drawable.ic_search,
                    shortcutType = "search",
                    modifier = GlanceModifier.defaultWeight()
                )
                Spacer(modifier = GlanceModifier.width(8.dp))
                ShortcutButton(
                    text = "Handwritten",
                    icon = R.drawable.ic_pencil,
                    shortcutType = "handwritten_document",
                    modifier = GlanceModifier.defaultWeight()
                )
            }
        }
    }

    @Composable
    fun ShortcutButton(
        text: String,
        icon: Int,
        shortcutType: String,
        modifier: GlanceModifier = GlanceModifier
    ) {
        val intent = android.content.Intent(
            android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse("zendavex://shortcut/$shortcutType")
        ).apply {
            // NEW_TASK is needed to start an activity from outside an activity context, and
            // SINGLE_TOP delivers the intent to an existing top instance instead of stacking a
            // duplicate.
            flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // The caller's weight modifier comes first so the row can size the tile, and padding comes
        // last so only the icon and label are inset while background and click area cover the
        // whole rounded tile.
        Box(
            modifier = modifier
                .cornerRadius(12.dp)
                .fillMaxHeight()
                .background(GlanceTheme.colors.surfaceVariant)
                .clickable(actionStartActivity(intent))
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalAlignment = Alignment.Vertical.CenterVertically,
                horizontalAlignment = Alignment.Horizontal.CenterHorizontally
            ) {
                // The label doubles as the content description, and the icon tint, like the label
                // colour, is fixed white rather than drawn from GlanceTheme.
                Image(
                    provider = ImageProvider(icon),
                    contentDescription = text,
                    modifier = GlanceModifier.size(24.dp),
                    colorFilter = ColorFilter.tint(ColorProvider(Color.White))
                )
                Spacer(GlanceModifier.height(4.dp))
                Text(
                    text = text,
                    style = TextStyle(
                        color = ColorProvider(Color.White),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
            }
        }
    }
}
