package com.zendavex.v2.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.state.updateAppWidgetState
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
import com.zendavex.v2.AppDataStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

val STREAK_DAYS_KEY = PreferencesKeys.intKey("widget_streak_days")
val HAS_HIT_GOAL_KEY = PreferencesKeys.booleanKey("widget_has_hit_goal")
val CARDS_REMAINING_KEY = PreferencesKeys.intKey("widget_cards_remaining")
val CARDS_REMAINING_TO_DAILY_TARGET_KEY = PreferencesKeys.intKey("widget_cards_remaining_to_daily_target")
val STREAK_HISTORY_JSON_KEY = PreferencesKeys.stringKey("widget_streak_history_json")
val LAST_UPDATED_KEY = PreferencesKeys.longKey("widget_last_updated")
val HOUR_OVERRIDE_KEY = PreferencesKeys.intKey("widget_hour_override")
val NEXT_DAY_STARTS_AT_KEY = PreferencesKeys.intKey("widget_next_day_starts_at")

// Times before the next-day start hour still belong to the previous queue day.
private fun queueDayOf(timeMillis: Long, nextDayStartsAtHour: Int, zoneId: ZoneId): LocalDate {
  val zonedDateTime = Instant.ofEpochMilli(timeMillis).atZone(zoneId)
  // With a start hour of 4, a time of 03:30 on the 10th falls in the queue day of the 9th, while
  // 04:00 on the 10th falls in the 10th.
  return if (zonedDateTime.hour < nextDayStartsAtHour) {
    zonedDateTime.toLocalDate().minusDays(1)
  } else {
    zonedDateTime.toLocalDate()
  }
}

/**
 * Returns this unchanged when lastUpdated and now fall in the same queue day; otherwise only the
 * streak-goal flag is reset, and all other fields are kept.
 */
fun StreakData.clearedIfFromPreviousQueueDay(
  now: Long = System.currentTimeMillis(),
  zoneId: ZoneId = ZoneId.systemDefault(),
): StreakData {
  return if (queueDayOf(lastUpdated, nextDayStartsAtHour, zoneId) ==
    queueDayOf(now, nextDayStartsAtHour, zoneId)) {
    this
  } else {
    copy(hasHitStreakGoal = false)
  }
}

fun getWidgetBottomMessage(
  streakData: StreakData,
  now: Long = System.currentTimeMillis(),
  zoneId: ZoneId = ZoneId.systemDefault(),
): String {
  val today = streakData.streakHistory.lastOrNull()
  val isTodayFresh = queueDayOf(streakData.lastUpdated, streakData.nextDayStartsAtHour, zoneId) ==
    queueDayOf(now, streakData.nextDayStartsAtHour, zoneId)
  // A remaining count is shown only when the data was written in the current queue day and today's
  // history entry has a goal; otherwise the prompt to start is shown.
  val cardsRemaining = if (!isTodayFresh || today?.goal == null) {
    null
  } else if (streakData.hasHitStreakGoal) {
    0
  } else {
    (today.goal - (today.count ?: 0)).coerceAtLeast(0)
  }
  return when {
    cardsRemaining == null -> "Let's start now!"
    // One card gives the singular "card"; any other positive count takes "cards".
    cardsRemaining > 0 -> "$cardsRemaining card${if (cardsRemaining == 1) "" else "s"} to hit streak"
    // If the streak goal is hit but the daily target has yet to be hit,
    // then display that instead.
    streakData.cardsRemainingToDailyTarget > 0 -> {
      "${streakData.cardsRemainingToDailyTarget} extra for today"
    }
    else -> "Hit goal"
  }
}

fun flashcardsIntent(context: Context): Intent {
  val shortcutUrl = "zendavex://shortcut/flashcard_home"

  // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from outside an activity;
  // SINGLE_TOP reuses the top instance instead of stacking another.
  return Intent(
    Intent.ACTION_VIEW,
    Uri.parse(shortcutUrl),
  ).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP }
}

fun openAppIntent(context: Context): Intent {
  val shortcutUrl = "zendavex://sign_in"

  return Intent(
    Intent.ACTION_VIEW,
    Uri.parse(shortcutUrl),
  ).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP }
}

fun streakDataFromPrefs(prefs: Preferences): StreakData = StreakData(
  streakDays = prefs[STREAK_DAYS_KEY] ?: 0,
  hasHitStreakGoal = prefs[HAS_HIT_GOAL_KEY] ?: false,
  lastUpdated = prefs[LAST_UPDATED_KEY] ?: 0L,
  cardsRemaining = prefs[CARDS_REMAINING_KEY] ?: 0,
  cardsRemainingToDailyTarget = prefs[CARDS_REMAINING_TO_DAILY_TARGET_KEY] ?: 0,
  streakHistory = parseStreakHistoryJson(prefs[STREAK_HISTORY_JSON_KEY]),
  hourOverride = prefs[HOUR_OVERRIDE_KEY],
  nextDayStartsAtHour = prefs[NEXT_DAY_STARTS_AT_KEY] ?: 4,
)

private fun streakDataToPrefs(prefs: MutablePreferences, streakData: StreakData) {
  prefs[STREAK_DAYS_KEY] = streakData.streakDays
  prefs[HAS_HIT_GOAL_KEY] = streakData.hasHitStreakGoal
  prefs[CARDS_REMAINING_KEY] = streakData.cardsRemaining
  prefs[CARDS_REMAINING_TO_DAILY_TARGET_KEY] = streakData.cardsRemainingToDailyTarget
  prefs[STREAK_HISTORY_JSON_KEY] = stringifyStreakHistory(streakData.streakHistory)
  prefs[LAST_UPDATED_KEY] = streakData.lastUpdated
  prefs[NEXT_DAY_STARTS_AT_KEY] = streakData.nextDayStartsAtHour
  // Setting a null hourOverride removes the stored key, so streakDataFromPrefs reads it back as
  // null rather than a stale hour.
  streakData.hourOverride?.let { prefs[HOUR_OVERRIDE_KEY] = it } ?: prefs.remove(HOUR_OVERRIDE_KEY)
}

suspend fun writeStreakDataToWidgetState(context: Context, glanceId: GlanceId, streakData: StreakData) {
  // The current preferences are copied and only the streak keys are overwritten, so other keys in
  // the widget state are kept.
  updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) { prefs ->
    val mutablePrefs = prefs.toMutablePreferences()
    streakDataToPrefs(mutablePrefs, streakData)
    mutablePrefs
  }
}

/**
 * Every field comes from the app data store except hourOverride, which the caller supplies.
 */
fun AppDataStore.loadStreakData(hourOverride: Int?): StreakData = StreakData(
  streakDays = streakDays,
  hasHitStreakGoal = hasHitStreakGoal,
  lastUpdated = widgetLastUpdated,
  cardsRemaining = cardsRemaining,
  cardsRemainingToDailyTarget = cardsRemainingToDailyTarget,
  streakHistory = parseStreakHistoryJson(streakHistoryJson),
  hourOverride = hourOverride,
  nextDayStartsAtHour = nextDayStartsAtHour,
)

@Composable
fun WidgetNotLoggedInContent() {
  val context = LocalContext.current
  val uiMode = context.resources.configuration.uiMode

  // Night mode is tested on the masked bits of uiMode alone, so other uiMode flags don't affect
  // the result.
  val isDark = uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES

  val intent = openAppIntent(context)
  // getIdentifier returns 0 when no drawable has that name, which is why a plain background is
  // used below in that case.
  val bgResId = context.resources.getIdentifier(
    if (isDark) "dark_bg_neutral" else "light_bg_neutral",
    "drawable",
    context.packageName,
  )

  var background = GlanceModifier
    .fillMaxSize()
    .cornerRadius(28.dp)

  background = if (bgResId != 0) {
    background.background(
      ImageProvider(bgResId),
      contentScale = ContentScale.FillBounds,
    )
  } else {
    background.background(Color.White)
  }

  // Unlike the background, this id is passed to ImageProvider with no check for 0.
  val zendaVexLogoResId = context.resources.getIdentifier(
    if (isDark) "zendavex_dark" else "zendavex_light",
    "drawable",
    context.packageName,
  )

  val primaryTextColor = if (isDark) Color.White else Color(0xFF000000)
  val secondaryTextColor = if (isDark) Color(0xFFC6C6C6) else Color(0xFF63637B)

  // The whole widget area is clickable and opens the sign-in link.
  Box(
    modifier = background.clickable(actionStartActivity(intent)),
    contentAlignment = Alignment.CenterStart,
  ) {
    Column(
      modifier = GlanceModifier
        .fillMaxSize()
        .padding(horizontal = 14.dp, vertical = 14.dp),
      horizontalAlignment = Alignment.Start,
      verticalAlignment = Alignment.Top,
    ) {
      Image(
        provider = ImageProvider(zendaVexLogoResId),
        contentDescription = "ZendaVex Logo",
        modifier = GlanceModifier.size(48.dp),
      )
      Spacer(modifier = GlanceModifier.height(16.dp))
      Text(
        text = "ZendaVex",
        style = TextStyle(
          color = ColorProvider(Color(0xFF63637B)),
          fontSize = 13.5.sp,
          fontWeight = FontWeight.Medium,
        ),
      )
      Spacer(modifier = GlanceModifier.height(4.dp))
      Text(
        text = "Welcome!",
        style = TextStyle(color = ColorProvider(primaryTextColor), fontSize = 24.sp, fontWeight = FontWeight.Bold),
      )
      Spacer(modifier = GlanceModifier.height(4.dp))
      Text(
        text = "Log In to Continue",
        style = TextStyle(color = ColorProvider(secondaryTextColor), fontSize = 13.5.sp, fontWeight = FontWeight.Medium),
      )
    }
  }
}
