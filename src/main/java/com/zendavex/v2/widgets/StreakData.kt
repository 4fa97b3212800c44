package com.zendavex.v2.widgets

import com.zendavex.v2.AppDataStore

/**
 * Streak state shown by the Practice and StreakContribution widgets; seedValue is only carried on
 * objects built from a server fetch.
 */
data class StreakData(
    val streakDays: Int,
    val hasHitStreakGoal: Boolean,
    val lastUpdated: Long,
    val cardsRemaining: Int,
    val cardsRemainingToDailyTarget: Int,
    val streakHistory: List<StreakHistoryDay>,
    val hourOverride: Int? = null,
    val nextDayStartsAtHour: Int = AppDataStore.DEFAULT_NEXT_DAY_STARTS_AT_HOUR,
    val seedValue: Int? = null,
)

/** One queue day of the streak history; date in widgetDateString's format. */
data class StreakHistoryDay(
    val date: String,
    val count: Int? = null,
    val goal: Int? = null,
    val metGoal: Boolean = false,
)

/**
 * Success carries data and Error only a message. Because Error is typed on Nothing, it fits any
 * APIResult<T>.
 */
sealed class APIResult<out T> {
    data class Success<T>(val data: T) : APIResult<T>()
    data class Error(val message: String) : APIResult<Nothing>()
}
