package com.zendavex.v2.widgets

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

private const val STREAK_WIDGET_ROLLOVER_WORK = "streak_widget_rollover"

/**
 * Schedules one refresh of the streak widgets at the next start of a queue day (hour:00 local
 * time), replacing any rollover scheduled before.
 */
fun scheduleNextStreakWidgetRollover(context: Context, hour: Int) {
    val now = ZonedDateTime.now()
    // hour must be 0–23, or withHour throws. At 03:40 with hour 4 the refresh runs in 20 minutes;
    // at exactly 04:00, in 24 hours.
    var next = now.truncatedTo(ChronoUnit.HOURS).withHour(hour)
    if (!next.isAfter(now)) next = next.plusDays(1)
    val request = OneTimeWorkRequest.Builder(StreakWidgetRolloverWorker::class.java)
        .setInitialDelay(Duration.between(now, next).toMillis(), TimeUnit.MILLISECONDS)
        .build()
    WorkManager.getInstance(context)
        .enqueueUniqueWork(STREAK_WIDGET_ROLLOVER_WORK, ExistingWorkPolicy.REPLACE, request)
}

/**
 * Hands the refresh to refreshStreakWidgets' own scope: the refresh schedules the next rollover,
 * which replaces (and so would cancel) this work.
 */
class StreakWidgetRolloverWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        refreshStreakWidgets(applicationContext)
        return Result.success()
    }
}
