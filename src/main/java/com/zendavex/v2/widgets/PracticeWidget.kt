/*
 * Draws a home-screen streak widget with Glance, where a queue day starts at a set hour instead of
 * midnight. Each update loads streak data on the IO dispatcher, passes the next-day start hour to
 * scheduleNextStreakWidgetRollover, and writes the data into the widget's Preferences state.
 * Composition then reads that state back. If the data is from an earlier queue day it clears the
 * goal flag, then picks a colour theme from streak length, goal status and hour. Signed-out users
 * get a welcome card that opens sign-in. The keys below are shared by the state reader and writer.
 */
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
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.currentState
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
import com.zendavex.v2.R
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PracticeWidget : GlanceAppWidget() {
  /**
   * Exact mode composes for the widget's actual size rather than a fixed set of breakpoints.
   */
  override val sizeMode = SizeMode.Exact

  /**
   * Widget state is a Preferences store, which is what currentState<Preferences>() and
   * updateAppWidgetState both use.
   */
  override val stateDefinition = PreferencesGlanceStateDefinition
  override suspend fun provideGlance(context: Context, id: GlanceId) {
    val streakData = withContext(Dispatchers.IO) {
      WidgetsPlugin.getStreakData(context)
    }
    // The rollover is scheduled from the freshly loaded start hour, not the hour held in the older
    // widget state.
    scheduleNextStreakWidgetRollover(context, streakData.nextDayStartsAtHour)

    // The fresh data is written to widget state before provideContent, and update() makes the
    // running session, which read the state before provideGlance ran, read it again, so the
    // composition below reads it through currentState.
    writeStreakDataToWidgetState(context, id, streakData)
    update(context, id)

    provideContent {
      val prefs = currentState<Preferences>()
      val rawData = streakDataFromPrefs(prefs)
      // Stale data keeps its success theme only until this check. Example with start hour 4:
      // lastUpdated at 23:00 on the 9th is queue day 9. Now at 05:00 on the 10th is queue day 10,
      // so hasHitStreakGoal becomes false.
      val cleared = clearedIfFromPreviousQueueDay(rawData)
      Content(cleared)
    }
  }

  @Composable
  fun Content(streakData: StreakData) {
    val context = LocalContext.current

    // The login check runs inside composition, so a signed-out user never sees streak numbers,
    // even stale ones held in state.
    if (!WidgetsPlugin.isLoggedIn(context)) {
        WidgetNotLoggedInContent()
        return
    }

    val flashcardsIntent = flashcardsIntent(context)

    // A stored hour override replaces the device clock hour for theme choice only; the queue-day
    // checks still use real time.
    val currentHour = streakData.hourOverride ?: Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val isDark = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
    // An active streak turns orange from 13:00 and red from 18:00 until the goal is hit
    val greyWithRing = streakData.streakDays > 0 && streakData.hasHitStreakGoal
    val urgentRed = streakData.streakDays > 0 && currentHour >= 18
    val earlyOrange = streakData.streakDays > 0 && currentHour >= 13 && currentHour < 18

    // Goal hit outranks the time-based colours. A streak of 3 at 19:00 is bg_success with the goal
    // hit and bg_red without it. A streak of 0 is bg_neutral at any hour.
    val desiredBaseName = when {
      greyWithRing -> "bg_success"
      urgentRed -> "bg_red"
      earlyOrange -> "bg_orange"
      else -> "bg_neutral"
    }

    // The success theme maps to its own bordered drawable. Every other theme just gets a mode
    // prefix, e.g. bg_red in dark mode becomes "dark_bg_red".
    val bgName = if (desiredBaseName == "bg_success") {
      if (isDark) "dark_bg_success_with_border" else "light_bg_success_with_border"
    } else {
      (if (isDark) "dark_" else "light_") + desiredBaseName
    }

    // getIdentifier returns 0 when no drawable has that name, which selects the plain white
    // background below.
    val resId = context.resources.getIdentifier(bgName, "drawable", context.packageName)

    val bgModifier = GlanceModifier
      .fillMaxSize()
      .cornerRadius(28.dp)
      .let { mod ->
        if (resId != 0) mod.background(ImageProvider(resId), ContentScale.FillBounds)
        else mod.background(Color.White)
      }

    // On orange and red backgrounds both text colours become white, ignoring dark mode.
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

    // The whole card is one tap target that opens the flashcards deep link.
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
        // The neutral theme gets a 2.dp gap under the icon; all other themes get 8.dp.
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
        // Only a count of exactly 1 is singular: "1 day", but "0 days" and "2 days".
        Text(
          text = "${streakData.streakDays} day${if (streakData.streakDays == 1) "" else "s"}",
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

/**
 * Each key is written by streakDataToPrefs and read by streakDataFromPrefs. Renaming one leaves
 * the old stored value unread, and the reader falls back to its default. IS_LOGGED_IN_KEY is
 * written into state but not read back into StreakData.
 */
val STREAK_DAYS_KEY = intPreferencesKey("widget_streak_days")
val HAS_HIT_GOAL_KEY = booleanPreferencesKey("widget_has_hit_goal")
val CARDS_REMAINING_KEY = intPreferencesKey("widget_cards_remaining")
val CARDS_REMAINING_TO_DAILY_TARGET_KEY = intPreferencesKey("widget_cards_remaining_to_daily_target")
val STREAK_HISTORY_JSON_KEY = stringPreferencesKey("widget_streak_history_json")
val LAST_UPDATED_KEY = longPreferencesKey("widget_last_updated")
val HOUR_OVERRIDE_KEY = intPreferencesKey("widget_hour_override")
val NEXT_DAY_STARTS_AT_KEY = intPreferencesKey("widget_next_day_starts_at")
val IS_LOGGED_IN_KEY = booleanPreferencesKey("widget_is_logged_in")

// Times before the next-day start hour still belong to the previous queue day.
private fun queueDayOf(timeMillis: Long, nextDayStartsAtHour: Int, zoneId: ZoneId): LocalDate {
  val zonedDateTime = Instant.ofEpochMilli(timeMillis).atZone(zoneId)
  // With start hour 4, 02:30 on the 10th belongs to the 9th and 04:00 belongs to the 10th. A start
  // hour of 0 never shifts the date.
  return if (zonedDateTime.hour < nextDayStartsAtHour) {
    zonedDateTime.toLocalDate().minusDays(1)
  } else {
    zonedDateTime.toLocalDate()
  }
}

/**
 * Only the goal flag is reset; streak days, history and counts pass through unchanged. A missing
 * lastUpdated reads as 0, the epoch, which never matches the current queue day, so the flag is
 * always cleared.
 */
fun clearedIfFromPreviousQueueDay(
  streakData: StreakData,
  now: Long = System.currentTimeMillis(),
  zoneId: ZoneId = ZoneId.systemDefault(),
): StreakData = with(streakData) {
  if (queueDayOf(lastUpdated, nextDayStartsAtHour, zoneId) ==
    queueDayOf(now, nextDayStartsAtHour, zoneId)) {
    this
  } else {
    copy(hasHitStreakGoal = false)
  }
}

/**
 * Builds the bottom line from the last history entry, taken as today. Callers may pin the time and
 * zone, as clearedIfFromPreviousQueueDay allows.
 */
fun getWidgetBottomMessage(
  streakData: StreakData,
  now: Long = System.currentTimeMillis(),
  zoneId: ZoneId = ZoneId.systemDefault(),
): String {
  val today = streakData.streakHistory.lastOrNull()
  val isTodayFresh = queueDayOf(streakData.lastUpdated, streakData.nextDayStartsAtHour, zoneId) ==
    queueDayOf(now, streakData.nextDayStartsAtHour, zoneId)
  // Stale data or a missing goal gives null, which shows "Let's start now!". A hit goal forces 0
  // whatever the count. Otherwise, goal 20 and count 5 gives 15, and count 25 is clamped from -5
  // to 0.
  val cardsRemaining = if (!isTodayFresh || today?.goal == null) {
    null
  } else if (streakData.hasHitStreakGoal) {
    0
  } else {
    (today.goal - (today.count ?: 0)).coerceAtLeast(0)
  }
  return when {
    cardsRemaining == null -> "Let's start now!"
    // With 0 cards left, control falls through to the daily-target check. A target of 6 gives "6
    // extra for today", and a target of 0 gives "Hit goal".
    cardsRemaining > 0 -> "$cardsRemaining card${if (cardsRemaining == 1) "" else "s"} to hit streak"
    // If the streak goal is hit but the daily target has yet to be hit,
    // then display that instead.
    streakData.cardsRemainingToDailyTarget > 0 -> {
      "${streakData.cardsRemainingToDailyTarget} extra for today"
    }
    else -> "Hit goal"
  }
}

/**
 * NEW_TASK is needed to start an activity from the widget's non-activity context. SINGLE_TOP
 * reuses the activity instance if it is already on top.
 */
fun flashcardsIntent(context: Context): Intent {
  val shortcutUrl = "zendavex://shortcut/flashcard_home"

  return Intent(
    Intent.ACTION_VIEW,
    Uri.parse(shortcutUrl),
  ).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP }
}

/**
 * Builds the sign-in deep link used by the signed-out card, with the same flags as the flashcards
 * intent.
 */
fun openAppIntent(context: Context): Intent {
  val signInUrl = "zendavex://sign_in"

  return Intent(
    Intent.ACTION_VIEW,
    Uri.parse(signInUrl),
  ).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP }
}

/**
 * Missing keys fall back to 0, false, 0L and the app's default start hour. hourOverride stays null
 * when absent, so the device clock hour is used.
 */
fun streakDataFromPrefs(prefs: Preferences): StreakData = StreakData(
  streakDays = prefs[STREAK_DAYS_KEY] ?: 0,
  hasHitStreakGoal = prefs[HAS_HIT_GOAL_KEY] ?: false,
  lastUpdated = prefs[LAST_UPDATED_KEY] ?: 0L,
  cardsRemaining = prefs[CARDS_REMAINING_KEY] ?: 0,
  cardsRemainingToDailyTarget = prefs[CARDS_REMAINING_TO_DAILY_TARGET_KEY] ?: 0,
  streakHistory = parseStreakHistoryJson(prefs[STREAK_HISTORY_JSON_KEY]),
  hourOverride = prefs[HOUR_OVERRIDE_KEY],
  nextDayStartsAtHour = prefs[NEXT_DAY_STARTS_AT_KEY] ?: AppDataStore.DEFAULT_NEXT_DAY_STARTS_AT_HOUR,
)

/**
 * Writes every StreakData field so that streakDataFromPrefs can rebuild the same value.
 */
private fun streakDataToPrefs(prefs: MutablePreferences, streakData: StreakData) {
  prefs[STREAK_DAYS_KEY] = streakData.streakDays
  prefs[HAS_HIT_GOAL_KEY] = streakData.hasHitStreakGoal
  prefs[CARDS_REMAINING_KEY] = streakData.cardsRemaining
  prefs[CARDS_REMAINING_TO_DAILY_TARGET_KEY] = streakData.cardsRemainingToDailyTarget
  // History is stored as a JSON string and read back with parseStreakHistoryJson.
  prefs[STREAK_HISTORY_JSON_KEY] = stringifyStreakHistory(streakData.streakHistory)
  prefs[LAST_UPDATED_KEY] = streakData.lastUpdated
  prefs[NEXT_DAY_STARTS_AT_KEY] = streakData.nextDayStartsAtHour
  // The assignment inside let returns Unit, not null, so remove runs only when the override is
  // null. This keeps a cleared override from surviving in state.
  streakData.hourOverride?.let { prefs[HOUR_OVERRIDE_KEY] = it } ?: prefs.remove(HOUR_OVERRIDE_KEY)
}

suspend fun writeStreakDataToWidgetState(context: Context, glanceId: GlanceId, streakData: StreakData) {
  // The current preferences are copied and only the streak keys and the login flag are overwritten,
  // so other keys in the widget state are kept. A sign-in or sign-out changes the state, so a
  // running widget session composes again.
  updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) { prefs ->
    val mutablePrefs = prefs.toMutablePreferences()
    streakDataToPrefs(mutablePrefs, streakData)
    // The login flag is read again at write time rather than taken from StreakData.
    mutablePrefs[IS_LOGGED_IN_KEY] = WidgetsPlugin.isLoggedIn(context)
    mutablePrefs
  }
}

/**
 * Every field comes from the app data store; hourOverride is the caller's when given, else the
 * stored override.
 */
fun loadStreakData(dataStore: AppDataStore, hourOverride: Int?): StreakData {
  return StreakData(
    streakDays = dataStore.getStreakDays(),
    hasHitStreakGoal = dataStore.getHasHitStreakGoal(),
    lastUpdated = dataStore.getWidgetLastUpdated(),
    cardsRemaining = dataStore.getCardsRemaining(),
    cardsRemainingToDailyTarget = dataStore.getCardsRemainingToDailyTarget(),
    streakHistory = parseStreakHistoryJson(dataStore.getStreakHistoryJson()),
    hourOverride = hourOverride ?: dataStore.getHourOverride(),
    nextDayStartsAtHour = dataStore.getNextDayStartsAtHour(),
  )
}

@Composable
fun WidgetNotLoggedInContent() {
  val context = LocalContext.current
  val uiMode = context.resources.configuration.uiMode

  val isDark = uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES

  val intent = openAppIntent(context)
  // This uses the same name lookup and white fallback as the neutral theme of the streak layout.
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

  val zendaVexLogoResId = context.resources.getIdentifier(
    if (isDark) "zendavex_dark" else "zendavex_light",
    "drawable",
    context.packageName,
  )

  // The text colours match the non-alert streak theme, so both layouts look alike in each mode.
  val primaryTextColor = if (isDark) Color.White else Color(0xFF000000)
  val secondaryTextColor = if (isDark) Color(0xFFC6C6C6) else Color(0xFF63637B)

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
