/*
 * Renders a home-screen widget showing the current streak length, a status message and a 30-day
 * contribution grid, and supplies a fixed sample for widget previews. provideGlance loads streak
 * data off the main thread, schedules the next rollover from its nextDayStartsAtHour and writes it
 * into the widget's preferences state. It then renders from that stored state, so Content draws
 * what was saved rather than the value in hand. Content picks a background tier from the streak
 * state and the hour, and sizes the label column and grid from the widget's exact size. It then
 * maps the normalized 30-day history onto a 6-column by 5-row grid, oldest day top-left and today
 * bottom-right.
 */
package com.zendavex.v2.widgets

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.zendavex.v2.R
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Number of days fed to the grid; it must equal columns times rows (6 x 5 = 30), because Content
 * indexes normalizedHistory by row * columns + column and treats the last index as today.
 */
private const val STREAK_CONTRIBUTION_GRAPH_DAYS = 30

/**
 * Cells per grid row; getContributionMetrics divides the free width by this after taking out the
 * five gaps between six cells.
 */
private const val STREAK_CONTRIBUTION_GRAPH_COLUMNS = 6

/**
 * Grid rows; the height limit on cell size divides by this after taking out four row gaps.
 */
private const val STREAK_CONTRIBUTION_GRAPH_ROWS = 5

// ---------------------------------------------------------------------------
// Date / data helpers
// ---------------------------------------------------------------------------

internal fun widgetDateString(calendar: Calendar): String =
    SimpleDateFormat("EEE MMM dd yyyy", Locale.US).format(calendar.time)

/**
 * Returns exactly 30 days ending on todayDateString, oldest first, filling days absent from history
 * as not hit.
 */
internal fun normalizedStreakHistory(
    streakHistory: List<StreakHistoryDay>,
    todayDateString: String,
): List<StreakHistoryDay> {
    // associateBy keeps the last entry when two history days share a date string; entries outside
    // the 30-day window, or whose text differs from widgetDateString's format, are never looked up
    // and so drop out.
    val historyByDate = streakHistory.associateBy { it.date }
    // Inside apply, the fallback time is this instance's own current time, so an unparsable
    // todayDateString ends the window on the device's today instead of failing.
    val endDate = Calendar.getInstance().apply {
        // Parses with the same pattern and Locale.US as widgetDateString, so strings made there
        // round-trip; parse with a ParsePosition returns null on a mismatch rather than throwing.
        time = SimpleDateFormat("EEE MMM dd yyyy", Locale.US)
            .parse(todayDateString, ParsePosition(0)) ?: time
    }
    // Index i maps to an offset of i - 29 days: i = 0 is 29 days before the end date and i = 29 is
    // the end date itself, so the list runs oldest first.
    return (0 until STREAK_CONTRIBUTION_GRAPH_DAYS).map { i ->
        val date = (endDate.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, i - (STREAK_CONTRIBUTION_GRAPH_DAYS - 1))
        }
        // History is matched on formatted text, so a stored date must be exactly this string, with
        // English day and month names.
        val dateString = widgetDateString(date)
        // Missing days become filler entries with metGoal false, which the grid draws as inactive
        // cells.
        historyByDate[dateString] ?: StreakHistoryDay(date = dateString, metGoal = false)
    }
}

/**
 * Builds a demo history for previews: one entry per flag in demoStreak, dated so the last flag
 * lands on today.
 */
private fun sampleStreakHistory(): List<StreakHistoryDay> {
    val endDate = Calendar.getInstance()
    // Thirty flags, oldest first, matching STREAK_CONTRIBUTION_GRAPH_DAYS so normalization finds
    // every day and adds no filler.
    val demoStreak = booleanArrayOf(
        false, true, true, false, true, false, true, true, false, true,
        true, false, false, true, true, false, true, true, true, false,
        true, true, false, true, false, true, false, true, true, true,
    )
    return demoStreak.mapIndexed { i, hitStreakGoal ->
        val date = (endDate.clone() as Calendar).apply {
            // Same offset scheme as normalizedStreakHistory: index 0 is 29 days back and the last
            // index is today.
            add(Calendar.DAY_OF_YEAR, i - (demoStreak.size - 1))
        }
        // Only today's entry carries count 0 and goal 10; every earlier day leaves both null.
        StreakHistoryDay(
            date = widgetDateString(date),
            count = if (i == demoStreak.lastIndex) 0 else null,
            goal = if (i == demoStreak.lastIndex) 10 else null,
            metGoal = hitStreakGoal,
        )
    }
}

/**
 * Preview data: with streakDays 16 and hasHitStreakGoal true, Content picks bg_success and marks
 * today's cell completed. A null hourOverride leaves the hour to the device clock.
 */
internal fun sampleStreakData(): StreakData = StreakData(
    streakDays = 16,
    hasHitStreakGoal = true,
    lastUpdated = System.currentTimeMillis(),
    cardsRemaining = 0,
    cardsRemainingToDailyTarget = 0,
    streakHistory = sampleStreakHistory(),
    hourOverride = null,
)

// ---------------------------------------------------------------------------
// Metrics calculation
// ---------------------------------------------------------------------------

private data class ContributionMetrics(
    val horizontalPadding: Dp,
    val verticalPadding: Dp,
    val contentSpacing: Dp,
    val leftColumnWidth: Dp,
    val iconSize: Dp,
    val cellSize: Dp,
    val cellSpacing: Dp,
)

// Sizes the label column and the 6x5 cell grid to fit the widget bounds.
private fun getContributionMetrics(
    size: DpSize,
): ContributionMetrics {
    // Raw dp number for the float arithmetic below; the band checks compare Dp values directly.
    val width = size.width.value
    // Width bands drive the choices below: under 300dp is compact, 300dp up to 420dp is regular,
    // 420dp or more is wide, and the maximum cell size adds one more step at 360dp.
    val isCompact = size.width < 300.dp
    val isWide = size.width >= 420.dp
    val horizontalPadding = if (isCompact) 12.dp else 14.dp
    // Vertical padding depends on height alone and drops to 12dp below 140dp.
    val verticalPadding = if (size.height < 140.dp) 12.dp else 14.dp
    val gap = if (isCompact) 6.dp else 8.dp
    val cellGap = when {
        isWide -> 8.dp
        size.width >= 300.dp -> 7.dp
        else -> 6.dp
    }
    val minCellSize = if (isCompact) 12f else 14f
    val maxCellSize = if (isWide) 36f else if (size.width >= 360.dp) 32f else 28f
    // Width left for the label column and grid after both side paddings and the gap between them.
    // Worked example, a 320 by 160dp widget: regular band, padding 14, gap 8, so 320 - 28 - 8 =
    // 284.
    val availableWidth = width - horizontalPadding.value * 2f - gap.value
    // Five gaps sit between six columns; at 7dp that is 35.
    val columnGapsWidth = cellGap.value * (STREAK_CONTRIBUTION_GRAPH_COLUMNS - 1)
    // Preferred label width is 34 percent of the width (30 percent when compact), kept between 104
    // and 138dp (96 and 116dp when compact); at 320dp, 108.8 falls inside that range.
    val preferredLabelWidth = minOf(
        if (isCompact) 116f else 138f,
        maxOf(if (isCompact) 96f else 104f, width * if (isCompact) 0.3f else 0.34f),
    )
    // The label shrinks so six minimum-size cells and their gaps still fit, but never below 96dp;
    // at 320dp the room after minimum cells is 284 - (84 + 35) = 165, so 108.8 stands.
    val labelWidth = maxOf(
        96f,
        minOf(
            preferredLabelWidth,
            availableWidth - (minCellSize * STREAK_CONTRIBUTION_GRAPH_COLUMNS + columnGapsWidth),
        ),
    )
    // Width left for the six cells: 284 - 108.8 - 35 = 140.2, about 23.4 per cell.
    val availableCellsWidth = availableWidth - labelWidth - columnGapsWidth
    // Cell size is the smallest of the band maximum, the per-column width and the per-row height,
    // raised to at least the band minimum and floored to whole dp. At 320 by 160dp the height term
    // is (160 - 28 - 28) / 5 = 20.8, so cells are 20dp.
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

    // Icon size follows the compact flag only; every other field passes a value computed above.
    return ContributionMetrics(
        horizontalPadding = horizontalPadding,
        verticalPadding = verticalPadding,
        contentSpacing = gap,
        leftColumnWidth = labelWidth.dp,
        iconSize = (if (isCompact) 48.dp else 52.dp),
        cellSize = cellSize.dp,
        cellSpacing = cellGap,
    )
}

// ---------------------------------------------------------------------------
// Color helpers
// ---------------------------------------------------------------------------

private data class ContributionCellColors(
    val inactiveFill: Color,
    val activeFill: Color,
    val inProgressFill: Color,
)

/**
 * Fills for the three cell states. bg_neutral gets its own palette and every other background name
 * shares a second one, each in dark and light variants.
 */
private fun getContributionCellColors(
    isDark: Boolean,
    backgroundName: String,
): ContributionCellColors = if (backgroundName == "bg_neutral") {
    ContributionCellColors(
        inactiveFill = Color(if (isDark) 0xEB59606C else 0xFFE1E5EC),
        activeFill = Color(if (isDark) 0xFF5D6B4C else 0xFFD6E8BE),
        inProgressFill = Color(if (isDark) 0xCC4F5662 else 0xFFD8DEE6),
    )
} else {
    ContributionCellColors(
        inactiveFill = Color(if (isDark) 0x47FFFFFF else 0x57FFFFFF),
        activeFill = Color(if (isDark) 0xF2DDF2C8 else 0xFFCBE8AB),
        inProgressFill = Color(if (isDark) 0x2EFFFFFF else 0x3DFFFFFF),
    )
}

/**
 * Glance widget whose state is a Preferences store and whose layout is built for the exact size
 * the host reports, which getContributionMetrics relies on.
 */
class StreakContributionWidget : GlanceAppWidget() {
    /**
     * This Preferences state is what writeStreakDataToWidgetState fills and what provideContent
     * reads back through currentState.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition
    /**
     * Exact mode makes LocalSize the widget's actual bounds rather than one of a set of declared
     * sizes.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // getStreakData runs on the IO dispatcher, off the thread that calls provideGlance.
        val streakData = withContext(Dispatchers.IO) {
            WidgetsPlugin.getStreakData(context)
        }
        // The next rollover is scheduled on every provideGlance pass, from the hour the freshly
        // loaded data reports.
        scheduleNextStreakWidgetRollover(context, streakData.nextDayStartsAtHour)
        // Freshly loaded data is written into the widget's Glance state first, and the content
        // below reads it back from that state; update() makes the running session, which read the
        // state before provideGlance ran, read it again.
        writeStreakDataToWidgetState(context, id, streakData)
        update(context, id)

        provideContent {
            // Content gets the stored copy, not streakData from above, so what is drawn matches
            // the widget's saved state.
            val prefs = currentState<Preferences>()
            // Data decoded from preferences passes through clearedIfFromPreviousQueueDay before
            // Content sees it.
            val streakStateData = clearedIfFromPreviousQueueDay(
                streakDataFromPrefs(prefs)
            )
            Content(streakStateData)
        }
    }

    /**
     * Previews skip loading and state and draw sampleStreakData directly; Content still checks
     * login first, so the sample shows only when WidgetsPlugin.isLoggedIn returns true.
     */
    override suspend fun providePreview(context: Context, widgetCategory: Int) {
        provideContent {
            Content(sampleStreakData())
        }
    }

    /**
     * Builds the whole widget from one StreakData, whether it was read from stored state or is the
     * preview sample.
     */
    @Composable
    fun Content(streakData: StreakData) {
        val context = LocalContext.current
        val size = LocalSize.current
        // When logged out, only WidgetNotLoggedInContent is shown and nothing below runs.
        if (!WidgetsPlugin.isLoggedIn(context)) {
            WidgetNotLoggedInContent()
            return
        }

        val openIntent = flashcardsIntent(context)
        // One calendar supplies both the hour and today's date, so both come from the same
        // instant.
        val calendar = Calendar.getInstance()
        // When hourOverride is set it replaces the clock hour, and the hour is used only to pick
        // the background.
        val currentHour = streakData.hourOverride ?: calendar.get(Calendar.HOUR_OF_DAY)
        // Dark mode comes from the night bits of the current configuration.
        val isDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // Today's date comes from the device clock, so the grid's last cell is always the device's
        // today.
        val todayDateString = widgetDateString(calendar)
        val normalizedHistory = normalizedStreakHistory(
            streakHistory = streakData.streakHistory,
            todayDateString = todayDateString
        )
        val metrics = getContributionMetrics(size)

        // While today's goal is still open, the background turns orange in the afternoon and red in the evening.
        val hasActiveStreak = streakData.streakDays > 0
        // Order matters: a met goal wins over the hour, and with no active streak the background
        // stays neutral even if the goal flag is set. With streakDays 3 and no goal met, hour 19
        // gives bg_red, hour 14 gives bg_orange and hour 9 gives bg_neutral.
        val backgroundName = if (streakData.hasHitStreakGoal && hasActiveStreak) {
            "bg_success"
        } else if (hasActiveStreak && currentHour >= 18) {
            "bg_red"
        } else if (hasActiveStreak && currentHour in 13..17) {
            "bg_orange"
        } else {
            "bg_neutral"
        }
        // Drawables are looked up by name as the light_ or dark_ prefix plus the tier, for example
        // dark_bg_orange.
        val backgroundResourceName = (if (isDark) "dark_" else "light_") + backgroundName
        val backgroundResId = context.resources.getIdentifier(
            backgroundResourceName,
            "drawable",
            context.packageName
        )
        // getIdentifier returns 0 when no drawable has that name, and then a plain white rounded
        // background is used.
        val backgroundModifier = if (backgroundResId != 0) {
            GlanceModifier
                .fillMaxSize()
                .cornerRadius(28.dp)
                .background(
                    ImageProvider(backgroundResId),
                    contentScale = ContentScale.FillBounds
                )
        } else {
            GlanceModifier
                .fillMaxSize()
                .cornerRadius(28.dp)
                .background(Color.White)
        }

        // Orange and red backgrounds take white text in both themes; the other tiers use a gray
        // chosen by theme.
        val streakTextColor = if (backgroundName == "bg_orange" || backgroundName == "bg_red") {
            Color.White
        } else if (isDark) {
            Color(0xFFC6C6C6)
        } else {
            Color(0xFF63637B)
        }
        // The streak count is white on orange or red and in dark mode, and black otherwise.
        val streakTitleColor = if (backgroundName == "bg_orange" || backgroundName == "bg_red") {
            Color.White
        } else if (isDark) {
            Color.White
        } else {
            Color(0xFF000000)
        }
        // The icon follows the same tier as the background.
        val streakIconRes = when (backgroundName) {
            "bg_success" -> R.drawable.pracitce_widget_streak_success
            "bg_red" -> R.drawable.practice_widget_streak_red
            "bg_orange" -> R.drawable.practice_widget_streak_orange
            else -> R.drawable.practice_widget_streak_neutral
        }
        // Corner radius, fire icon and seedling text scale with the cell but have floors; with
        // 20dp cells the radius is max(6, 4.6) = 6dp, the icon 12.4dp and the text 11.2sp.
        val squareCornerRadius = max(6f, metrics.cellSize.value * 0.23f).dp
        val completionIconSize = max(12f, metrics.cellSize.value * 0.62f).dp
        val leafLabelSize = max(11f, metrics.cellSize.value * 0.56f).sp
        val streaksLabelBottomPadding = if (backgroundName == "bg_neutral") 8.dp else 10.dp
        val colors = getContributionCellColors(isDark, backgroundName)
        // An unfinished today is marked only while a streak is running and today's goal is not yet
        // met.
        val shouldShowInProgressTodayCell =
            streakData.streakDays > 0 && !streakData.hasHitStreakGoal
        // Today is always the last entry, index 29, which the row-major layout puts in the
        // bottom-right cell.
        val todayIndex = normalizedHistory.lastIndex
        val rows = STREAK_CONTRIBUTION_GRAPH_ROWS
        val columns = STREAK_CONTRIBUTION_GRAPH_COLUMNS

        Box(
            modifier = backgroundModifier
                .clickable(actionStartActivity(openIntent))
        ) {
            Row(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .padding(
                        horizontal = metrics.horizontalPadding,
                        vertical = metrics.verticalPadding
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = GlanceModifier.width(metrics.leftColumnWidth),
                    verticalAlignment = Alignment.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Image(
                        provider = ImageProvider(streakIconRes),
                        contentDescription = "Current streak",
                        modifier = GlanceModifier.size(metrics.iconSize)
                    )
                    Spacer(modifier = GlanceModifier.height(streaksLabelBottomPadding))
                    Text(
                        text = "Current Streak",
                        style = TextStyle(
                            color = ColorProvider(streakTextColor),
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                    Spacer(modifier = GlanceModifier.height(2.dp))
                    // Singular only for exactly 1; 0 days and 2 days both take the plural.
                    val streakDayLabel = "${streakData.streakDays} day${if (streakData.streakDays == 1) "" else "s"}"
                    Text(
                        text = streakDayLabel,
                        style = TextStyle(
                            color = ColorProvider(streakTitleColor),
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(modifier = GlanceModifier.height(4.dp))
                    // The status line comes from getWidgetBottomMessage, which is given the whole
                    // StreakData.
                    Text(
                        text = getWidgetBottomMessage(streakData),
                        style = TextStyle(
                            color = ColorProvider(streakTextColor),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal
                        )
                    )
                }

                Spacer(modifier = GlanceModifier.width(metrics.contentSpacing))

                // defaultWeight gives the grid box all width left after the label column and gap,
                // and CenterEnd pushes the grid to the right edge.
                Box(
                    modifier = GlanceModifier
                        .defaultWeight()
                        .fillMaxHeight(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Column(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Rows run top to bottom and cells left to right, so index = row * 6 +
                        // column puts the oldest day top-left; row 2, column 3 is index 15.
                        for (row in 0 until rows) {
                            // Row gaps come from bottom padding on every row but the last, so five
                            // rows add four gaps.
                            Row(
                                modifier = GlanceModifier.padding(
                                    bottom = if (row < rows - 1) metrics.cellSpacing else 0.dp
                                ),
                                horizontalAlignment = Alignment.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                for (column in 0 until columns) {
                                    val index = row * columns + column
                                    val day = normalizedHistory[index]
                                    val isTodayCell = index == todayIndex
                                    // A day is completed if its history says so; today also counts
                                    // when hasHitStreakGoal is set, even if its history entry does
                                    // not.
                                    val isCompletedCell =
                                        day.metGoal || (isTodayCell && streakData.hasHitStreakGoal)
                                    // Completed wins over in-progress, so a today that is both
                                    // gets the fire icon, not the seedling.
                                    val showsInProgressTodayCell =
                                        isTodayCell && !isCompletedCell && shouldShowInProgressTodayCell
                                    val cellColor = if (isCompletedCell) {
                                        colors.activeFill
                                    } else if (showsInProgressTodayCell) {
                                        colors.inProgressFill
                                    } else {
                                        colors.inactiveFill
                                    }

                                    // Column gaps live in the outer box: each column but the last
                                    // is cellSize plus cellSpacing wide with the cell aligned to
                                    // its start, so the spare width after each cell is the gap.
                                    Box(
                                        modifier = GlanceModifier
                                            .width(
                                                if (column < columns - 1) {
                                                    metrics.cellSize + metrics.cellSpacing
                                                } else {
                                                    metrics.cellSize
                                                }
                                            )
                                            .height(metrics.cellSize),
                                        contentAlignment = Alignment.CenterStart
                                    ) {
                                        Box(
                                            modifier = GlanceModifier
                                                .size(metrics.cellSize)
                                                .cornerRadius(squareCornerRadius)
                                                .background(cellColor),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // Completed cells show the fire image, an unfinished
                                            // today shows the seedling, and other cells stay
                                            // empty.
                                            if (isCompletedCell) {
                                                Image(
                                                    provider = ImageProvider(R.drawable.widget_streak_fire),
                                                    contentDescription = "Completed streak day",
                                                    modifier = GlanceModifier.size(completionIconSize)
                                                )
                                            } else if (showsInProgressTodayCell) {
                                                Text(
                                                    text = "🌱",
                                                    style = TextStyle(fontSize = leafLabelSize)
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
