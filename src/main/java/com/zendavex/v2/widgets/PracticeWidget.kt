package com.zendavex.v2.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.currentState
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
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
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.zendavex.v2.R
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PracticeWidget : GlanceAppWidget() {
  override val sizeMode = SizeMode.Exact

  override val stateDefinition = PreferencesGlanceStateDefinition
  override suspend fun provideGlance(context: Context, id: GlanceId) {
    val streakData = withContext(Dispatchers.IO) {
      WidgetsPlugin.getStreakData(context)
    }
    // The rollover is scheduled on every update so the widget refreshes when the next day starts
    // at nextDayStartsAtHour.
    scheduleNextStreakWidgetRollover(context, streakData.nextDayStartsAtHour)

    // The fresh data is written to widget state before provideContent, so the composition below
    // reads it through currentState.
    writeStreakDataToWidgetState(context, id, streakData)

    provideContent {
      val prefs = currentState<Preferences>()
      val rawData = streakDataFromPrefs(prefs)
      // The stored state may have been written on an earlier queue day; it is cleared before
      // drawing so a stale goal or streak is not shown after the day rolls over.
      val cleared = clearedIfFromPreviousQueueDay(rawData)
      Content(cleared)
    }
  }

  @Composable
  fun Content(streakData: StreakData) {
    val context = LocalContext.current

    // The login check runs on each composition, so nothing about the streak is shown when logged
    // out.
    if (!WidgetsPlugin.isLoggedIn(context)) {
        WidgetNotLoggedInContent()
        return
    }

    val flashcardsIntent = flashcardsIntent(context)

    // hourOverride, when set, replaces the device clock hour (0-23) for the colour thresholds.
    val now = streakData.hourOverride ?: Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val isDark = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
    // An active streak turns orange from 13:00 and red from 18:00 until the goal is hit
    val greyWithRing = streakData.streakDays > 0 && streakData.hasHitStreakGoal
    val urgentRed = streakData.streakDays > 0 && now >= 18
    val earlyOrange = streakData.streakDays > 0 && now >= 13 && now < 18

    // Order matters: a hit goal wins over the time of day, so a streak met at 19:00 shows success,
    // not red. With zero streak days every flag is false and the widget stays neutral.
    val desiredBaseName = when {
      greyWithRing -> "bg_success"
      urgentRed -> "bg_red"
      earlyOrange -> "bg_orange"
      else -> "bg_neutral"
    }

    // The success state always uses a bordered variant with no neutral-style name; other states
    // map to "light_" or "dark_" plus the base name, e.g. "bg_red" in dark mode becomes
    // "dark_bg_red".
    val bgName = if (desiredBaseName == "bg_success") {
      if (isDark) "dark_bg_success_with_border" else "light_bg_success_with_border"
    } else {
      (if (isDark) "dark_" else "light_") + desiredBaseName
    }

    // getIdentifier returns 0 when no drawable has that name, so the fallback below paints plain
    // white instead of failing.
    val resId = context.resources.getIdentifier(bgName, "drawable", context.packageName)

    val bgModifier = GlanceModifier
      .fillMaxSize()
      .cornerRadius(28.dp)
      .let { mod ->
        if (resId != 0) mod.background(ImageProvider(resId), ContentScale.FillBounds)
        else mod.background(Color.White)
      }

    // Orange and red backgrounds need white text in both themes to stay readable.
    val isAlertTheme = desiredBaseName == "bg_orange" || desiredBaseName == "bg_red"
    val secondaryTextColor: Color = if (!isAlertTheme) {
      if (isDark) Color(0xFFC6C6C6) else Color(0xFF63637B)
    } else Color.White

    val primaryTextColor: Color = if (!isAlertTheme) {
      if (isDark) Color.White else Color.Black
    } else Color.White

    val streakImageRes = when (desiredBaseName) {
      "bg_success" -> R.drawable.pracitce_widget_streak_success
      "bg_orange" -> R.drawable.practice_widget_streak_orange
      "bg_red" -> R.drawable.practice_widget_streak_red
      else -> R.drawable.practice_widget_streak_neutral
    }

    Box(
      modifier = bgModifier
        .clickable(actionStartActivity(flashcardsIntent))
    ) {
      Column(
        modifier = GlanceModifier
          .fillMaxSize()
          .padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Image(
          provider = ImageProvider(streakImageRes),
          contentDescription = "Streak Icon",
          modifier = GlanceModifier.size(64.dp)
        )
        // The neutral layout uses a tighter gap under the icon than the coloured states.
        Spacer(modifier = GlanceModifier.height(if (desiredBaseName == "bg_neutral") 2.dp else 8.dp))
        Text(
          text = "Current Streak",
          style = TextStyle(
            color = ColorProvider(secondaryTextColor),
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal
          )
        )
        Spacer(modifier = GlanceModifier.height(2.dp))
        Text(
          text = "${streakData.streakDays} day${if (streakData.streakDays > 1) "s" else ""}",
          style = TextStyle(
            color = ColorProvider(primaryTextColor),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
          )
        )
        Spacer(modifier = GlanceModifier.height(4.dp))
        Text(
          text = getWidgetBottomMessage(streakData),
          style = TextStyle(
            color = ColorProvider(secondaryTextColor),
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal
          )
        )
      }
    }
  }
}
