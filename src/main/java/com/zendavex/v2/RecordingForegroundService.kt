/*
 * Runs the ongoing recording notification. Callers use start and stop in the companion; start
 * passes the document id and start time as intent extras. Each onStartCommand recreates the
 * channel and builds a notification whose chronometer counts from that start time. Tapping it
 * opens MainActivity through a recording deep link. The service is then promoted to the foreground
 * with the microphone type, always under the same notification id, so a repeat start replaces the
 * notification.
 */
package com.zendavex.v2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.IBinder
import android.os.SystemClock
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

/**
 * Foreground service that shows an ongoing notification with a running timer while a lecture is
 * being recorded.
 */
class RecordingForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The channel must exist before startForeground posts a notification to CHANNEL_ID.
    createChannel()
    startForeground(
      NOTIFICATION_ID,
      buildNotification(
        targetDocumentId = intent?.getStringExtra(EXTRA_TARGET_DOCUMENT_ID),
        startedAtMs = intent?.getLongExtra(EXTRA_STARTED_AT_MS, System.currentTimeMillis())
          ?: System.currentTimeMillis(),
      ),
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
    )
    // Not sticky, so if the process is killed the system does not restart the service with a null
    // intent.
    return START_NOT_STICKY
  }

  private fun createChannel() {
    val channel = NotificationChannel(
      CHANNEL_ID,
      getString(R.string.lecture_recording_channel_name),
      NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
      // A channel's sound cannot be changed once it is registered, so silence is set before
      // creation.
      setSound(null, null)
    }
    val manager = getSystemService(NotificationManager::class.java)
    // Deletes the channel kept under the old id, leaving only CHANNEL_ID in the app's notification
    // settings.
    manager.deleteNotificationChannel(LEGACY_CHANNEL_ID)
    manager.createNotificationChannel(channel)
  }

  private fun buildNotification(targetDocumentId: String?, startedAtMs: Long): Notification {
    val deepLinkUri = Uri.Builder()
      .scheme("zendavex")
      .authority("recording")
      .apply {
        if (!targetDocumentId.isNullOrEmpty()) {
          appendQueryParameter("documentId", targetDocumentId)
        }
      }
      .build()
    val launchIntent = Intent(this, MainActivity::class.java).apply {
      action = Intent.ACTION_VIEW
      data = deepLinkUri
    }
    val contentIntent = PendingIntent.getActivity(
      this,
      0,
      launchIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val collapsedContent = RemoteViews(packageName, R.layout.notification_lecture_recording)
    // Converts the wall-clock start time into the elapsedRealtime timebase the chronometer uses.
    // If recording began 90000 ms ago and elapsedRealtime is 500000, the base is 410000, so the
    // timer shows 1:30.
    val base = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - startedAtMs)
    collapsedContent.setChronometer(R.id.lecture_recording_chronometer, base, null, true)

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification_mic)
      .setColor(RECORDING_RED)
      .setContentTitle(getString(R.string.lecture_recording_notification_title))
      .setStyle(NotificationCompat.DecoratedCustomViewStyle())
      .setCustomContentView(collapsedContent)
      .setCustomBigContentView(collapsedContent)
      .setOngoing(true)
      .setShowWhen(false)
      .setContentIntent(contentIntent)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "lecture_recording_v2"
    private const val LEGACY_CHANNEL_ID = "lecture_recording"
    private const val NOTIFICATION_ID = 7341
    private const val EXTRA_TARGET_DOCUMENT_ID = "targetDocumentId"
    private const val EXTRA_STARTED_AT_MS = "startedAtMs"
    /**
     * Opaque ARGB red; toInt keeps the bit pattern, so the value is a negative Int.
     */
    private const val RECORDING_RED = 0xFFFF3B30.toInt()

    fun start(context: Context, targetDocumentId: String?, startedAtMs: Long) {
      val intent = Intent(context, RecordingForegroundService::class.java).apply {
        putExtra(EXTRA_TARGET_DOCUMENT_ID, targetDocumentId)
        putExtra(EXTRA_STARTED_AT_MS, startedAtMs)
      }
      // After this call the service must call startForeground soon, which onStartCommand does
      // right away.
      context.startForegroundService(intent)
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, RecordingForegroundService::class.java))
    }
  }
}
