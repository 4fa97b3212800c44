/*
 * Holds one streak result: a nullable requested and a required knowledge base id, streak and card
 * counts, next-day hour and daily history.
 */
package com.zendavex.v2.widgets

internal data class StreakAPIResponse(
    val requestedKnowledgeBaseId: String?,
    val knowledgeBaseId: String,
    val streakDays: Int,
    val hasHitStreakGoal: Boolean,
    val cardsRemaining: Int,
    val cardsRemainingToDailyTarget: Int,
    val nextDayStartsAtHour: Int,
    val streakHistory: List<StreakHistoryDay>,
)
