/*
 * Handles a reply typed into a chat notification. It reads the ticket id and reply text from the
 * broadcast intent, sends the text through the chat repository on a background coroutine, and then
 * posts a short-lived confirmation notification. The notification step does not wait for the send
 * to finish.
 */
package com.syvinor.shake.internal

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.syvinor.shake.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This class is responsible for getting user responses to chat notification
 */
class NotificationReceiver : BroadcastReceiver() {
    /**
     * If no repository is provided, the launched coroutine does nothing and the reply is dropped
     * without any error.
     */
    private val chatRepository: ChatRepository? =
        SdkComponents.provideChatRepository()

    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onReceive(context: Context?, intent: Intent?) {
        // If the ticket id, the remote-input bundle or the reply text is missing, the method
        // returns early, so nothing is sent and no notification is shown.
        val ticketId = intent?.getStringExtra("ticket_id") ?: return
        val bundle = RemoteInput.getResultsFromIntent(intent) ?: return
        val replyText = bundle.getString("key_text_reply") ?: return

        // The send runs on the IO dispatcher, and onReceive returns without waiting for it.
        scope.launch {
            chatRepository?.sendMessage(
                ChatRepository.MessageRequest(
                    ticketId = ticketId,
                    message = replyText,
                )
            )
        }

        // When the context is null, the builder is null, and so are the manager, tag and
        // notification below.
        val notificationBuilder =
            context?.let {
                NotificationCompat.Builder(
                    it,
                    it.getString(R.string.shake_sdk_chat_notifications_channel_id)
                )
                    .setSmallIcon(R.drawable.shake_sdk_ic_notification_chat_message)
                    .setContentTitle(it.getString(R.string.shake_sdk_notification_reply_title))
                    .setTimeoutAfter(3000)
            }

        val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE)
            as? NotificationManager
        // The tag is the channel id string and the id is ticketId.hashCode(). Later replies for
        // the same ticket therefore replace this notification instead of stacking.
        notificationManager?.notify(
            context?.getString(R.string.shake_sdk_chat_notifications_channel_id),
            ticketId.hashCode(), // Allow a single notification per ticket id
            notificationBuilder?.build()
        )
    }
}
