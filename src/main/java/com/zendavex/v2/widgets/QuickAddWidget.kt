/*
 * Draws a tappable home-screen widget that launches a quick-add deep link. provideGlance and
 * providePreview both compose the same Content inside GlanceTheme. On every composition, Content
 * reads the night-mode flag and the exact widget size. From them it picks the icon size, label
 * size, background drawable and text color. No state is kept between compositions, so a resize or
 * theme change recomputes everything.
 */
package com.zendavex.v2.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.zendavex.v2.R

class QuickAddWidget : GlanceAppWidget() {

        /**
         * Exact mode recomposes Content for the precise size the launcher reports, so LocalSize
         * holds the real width used by the size tiers below.
         */
        override val sizeMode: SizeMode = SizeMode.Exact

        /**
         * Runs when a placed widget must be drawn; the output does not depend on the id, so every
         * instance renders the same layout.
         */
        override suspend fun provideGlance(
                context: Context,
                id: GlanceId
        ) {
                provideContent {
                        GlanceTheme {
                                Content()
                        }
                }
        }

        /**
         * Renders the widget picker preview with the same Content, so the preview follows the
         * current theme like a placed widget.
         */
        override suspend fun providePreview(context: Context, widgetCategory: Int) {
                provideContent {
                        GlanceTheme {
                                Content()
                        }
                }
        }

        @Composable
        fun Content() {
                val context = LocalContext.current
                val size = LocalSize.current
                // Only UI_MODE_NIGHT_YES counts as dark; NIGHT_NO and an undefined night mode both
                // fall back to the light assets and black text.
                val isDark =
                        (context.resources.configuration.uiMode and
                                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                                android.content.res.Configuration.UI_MODE_NIGHT_YES

                // Tapping anywhere on the widget opens this deep link; the activity that handles
                // the zendavex scheme decides what quick add does.
                val intent =
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("zendavex://shortcut/quick_add")
                        )
                // NEW_TASK lets the launch start from outside any activity of the app. SINGLE_TOP
                // makes a handler already on top receive the link through onNewIntent instead of
                // stacking a second copy.
                intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Calculate sizes based on widget dimensions
                val width = size.width
                // Tiers are checked from largest down and lower bounds are inclusive: a 150dp-wide
                // widget gets 52dp, exactly 100dp gets 40dp, and 99dp falls through to 32dp.
                val iconSize =
                        when {
                                width >= 180.dp -> 64.dp // Large widget
                                width >= 140.dp -> 52.dp // Medium widget
                                width >= 100.dp -> 40.dp // Small widget
                                else -> 32.dp // Smallest widget
                        }

                // Uses the same width thresholds as the icon so both scale together; for example
                // 150dp gives 16sp text under the 52dp icon.
                val textSize =
                        when {
                                width >= 180.dp -> 18.sp // Large widget
                                width >= 140.dp -> 16.sp // Medium widget
                                width >= 100.dp -> 14.sp // Small widget
                                else -> 12.sp // Smallest widget
                        }

                val bgDrawableName = if (isDark) "dark_bg_neutral" else "light_bg_neutral"
                // getIdentifier finds the drawable by name at runtime and returns 0 when this
                // package has no drawable of that name, which the check below relies on.
                val resourceId =
                        context.resources.getIdentifier(
                                bgDrawableName,
                                "drawable",
                                context.packageName
                        )

                // Both branches fill the widget and round its corners by 16dp, so only the
                // background source differs.
                val backgroundModifier =
                        if (resourceId != 0) {
                                GlanceModifier
                                        .fillMaxSize()
                                        .cornerRadius(16.dp)
                                        .background(
                                                ImageProvider(resourceId),
                                                ContentScale.FillBounds
                                        )
                        } else {
                                // Fallback for resourceId 0: a plain white fill replaces the
                                // image.
                                GlanceModifier
                                        .fillMaxSize()
                                        .cornerRadius(16.dp)
                                        .background(Color.White)
                        }

                val textColor = if (isDark) Color.White else Color.Black

                Box(
                        modifier =
                                backgroundModifier.clickable(
                                        actionStartActivity(intent)
                                ),
                        contentAlignment = Alignment.Center
                ) {
                        // The 12dp padding keeps icon and label clear of the 16dp rounded corners,
                        // and the content is centered both ways.
                        Column(
                                modifier = GlanceModifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                                // Unlike the background, the logo uses compile-time resource ids,
                                // so no name lookup or fallback is needed.
                                Image(
                                        provider =
                                                ImageProvider(
                                                        if (isDark)
                                                                R.drawable
                                                                        .zendavex_dark
                                                        else R.drawable.zendavex_light
                                                ),
                                        contentDescription = "ZendaVex",
                                        modifier = GlanceModifier.size(iconSize)
                                )
                                // The gap stays 4dp at every size; only the icon and text scale
                                // with width.
                                Spacer(modifier = GlanceModifier.height(4.dp))
                                Text(
                                        text = "Quick Add",
                                        style =
                                                TextStyle(
                                                        color = ColorProvider(textColor),
                                                        fontSize = textSize,
                                                        fontWeight = FontWeight.Medium
                                                )
                                )
                        }
                }
        }
}
