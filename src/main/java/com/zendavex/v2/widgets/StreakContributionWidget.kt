package com.zendavex.v2.widgets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

private const val STREAK_CONTRIBUTION_GRAPH_DAYS = 30

private const val STREAK_CONTRIBUTION_GRAPH_COLUMNS = 6

private const val STREAK_CONTRIBUTION_GRAPH_ROWS = 5

// ---------------------------------------------------------------------------
// Date / data helpers
// ---------------------------------------------------------------------------

internal fun widgetDateString(calendar: Calendar): String =
    SimpleDateFormat("EEE MMM dd yyyy", Locale.US).format(calendar.time)

/**
 * Returns exactly 30 days ending on endDateString, oldest first, filling days absent from history
 * as not hit.
 */
internal fun normalizedStreakHistory(
    history: List<StreakHistoryDay>,
    endDateString: String,
): List<StreakHistoryDay> {
    // Keys must match widgetDateString output exactly, or every day falls back to not hit;
    // duplicate dates keep the last entry.
    val historyByDate = history.associateBy { it.date }
    // An unparseable end date falls back to the current time instead of failing.
    val endDate = Calendar.getInstance().apply {
        time = SimpleDateFormat("EEE MMM dd yyyy", Locale.US)
            .parse(endDateString) ?: time
    }
    return (0 until STREAK_CONTRIBUTION_GRAPH_DAYS).map { i ->
        val date = (endDate.clone() as Calendar).apply {
            // i = 0 gives 29 days before the end date and i = 29 gives the end date itself, so the
            // list runs oldest to newest.
            add(Calendar.DAY_OF_YEAR, i - (STREAK_CONTRIBUTION_GRAPH_DAYS - 1))
        }
        val dateString = widgetDateString(date)
        historyByDate[dateString] ?: StreakHistoryDay(date = dateString, hasHitDailyTarget = false)
    }
}

/**
 * Thirty fixed demo days ending today; only the newest day carries remaining-card counts.
 */
private fun sampleStreakHistory(): List<StreakHistoryDay> {
    val endDate = Calendar.getInstance()
    val demoStreak = booleanArrayOf(
        false, true, true, false, true, false, true, true, false, true,
        true, false, false, true, true, false, true, true, true, false,
        true, true, false, true, false, true, false, true, true, true,
    )
    return demoStreak.mapIndexed { i, hitStreakGoal ->
        val date = (endDate.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, i - (demoStreak.size - 1))
        }
        StreakHistoryDay(
            date = widgetDateString(date),
            cardsRemainingToDailyTarget = if (i == demoStreak.lastIndex) 10 else null,
            cardsRemaining = if (i == demoStreak.lastIndex) 10 else null,
            hasHitDailyTarget = hitStreakGoal,
        )
    }
}

/**
 * Preview data for the widget picker, timestamped now so it is not treated as stale.
 */
internal fun sampleStreakData(): StreakData = StreakData(
    streakDays = 16,
    hasHitStreakGoal = true,
    latestUpdatedAt = System.currentTimeMillis(),
    cardsRemaining = 0,
    cardsRemainingToDailyTarget = 0,
    streakHistory = sampleStreakHistory(),
    null,
)

// ---------------------------------------------------------------------------
// Metrics calculation
// ---------------------------------------------------------------------------

private data class ContributionMetrics(
    val horizontalPadding: Dp,
    val verticalPadding: Dp,
    val gap: Dp,
    val labelWidth: Dp,
    val footerHeight: Dp,
    val cellSize: Dp,
    val cellGap: Dp,
)

// Sizes the label column and the 6x5 cell grid to fit the widget bounds.
private fun getContributionMetrics(
    size: DpSize,
): ContributionMetrics {
    val width = size.width.value
    val isCompact = size.width < 300.dp
    val isWide = size.width >= 420.dp
    val horizontalPadding = if (isCompact) 12.dp else 14.dp
    val verticalPadding = if (size.height < 140.dp) 12.dp else 14.dp
    val gap = if (isCompact) 6.dp else 8.dp
    val cellGap = when {
        isWide -> 8.dp
        size.width >= 300.dp -> 7.dp
        else -> 6.dp
    }
    val minCellSize = if (isCompact) 12f else 14f
    val maxCellSize = if (isWide) 36f else if (size.width >= 360.dp) 32f else 28f
    // For a 320dp widget: 320 - 28 - 8 = 284dp shared by the labels and cells.
    val availableWidth = width - horizontalPadding.value * 2f - gap.value
    val columnGapsWidth = cellGap.value * (STREAK_CONTRIBUTION_GRAPH_COLUMNS - 1)
    val preferredLabelWidth = minOf(
        if (isCompact) 116f else 138f,
        maxOf(if (isCompact) 96f else 104f, width * if (isCompact) 0.3f else 0.34f),
    )
    // Leaves room for six minimum-size cells, but never goes below 96dp even if the cells then
    // overflow.
    val labelWidth = maxOf(
        96f,
        minOf(
            preferredLabelWidth,
            availableWidth - (minCellSize * STREAK_CONTRIBUTION_GRAPH_COLUMNS + columnGapsWidth),
        ),
    )
    val availableCellsWidth = availableWidth - labelWidth - columnGapsWidth
    // Limited by both width and height so all five rows fit; floored to whole dp so the cells line
    // up evenly.
    val cellSize = kotlin.math.floor(
        maxOf(
            minCellSize,
            minOf(
                maxCellSize,
                availableCellsWidth / STREAK_CONTRIBUTION_GRAPH_COLUMNS,
                (size.height.value - verticalPadding.value * 2f -
                        (STREAK_CONTRIBUTION_GRAPH_ROWS - 1) * cellGap.value) / STREAK_CONTRIBUTION_GRAPH_ROWS,
            ),
        ),
    )

    return ContributionMetrics(
        horizontalPadding = horizontalPadding,
        verticalPadding = verticalPadding,
        gap = gap,
        labelWidth = labelWidth.dp,
        footerHeight = (if (isCompact) 48.dp else 52.dp),
        cellSize = cellSize.dp,
        cellGap = cellGap,
    )
}

// ---------------------------------------------------------------------------
// Color helpers
// ---------------------------------------------------------------------------

private data class ContributionCellColors(
    val empty: Color,
    val logged: Color,
    val border: Color,
)

private fun getContributionCellColors(
    isDark: Boolean,
    desiredBase: String,
): ContributionCellColors = if (desiredBase == "bg_neutral") {
    ContributionCellColors(
        empty = Color(if (isDark) 0xEB59606C else 0xFFE1E5EC),
        logged = Color(if (isDark) 0xFF5D6B4C else 0xFFD6E8BE),
        border = Color(if (isDark) 0xCC4F5662 else 0xFFD8DEE6),
    )
} else {
    ContributionCellColors(
        empty = Color(if (isDark) 0x47FFFFFF else 0x57FFFFFF),
        logged = Color(if (isDark) 0xF2DDF2C8 else 0xFFCBE8AB),
        border = Color(if (isDark) 0x2EFFFFFF else 0x3DFFFFFF),
    )
}
