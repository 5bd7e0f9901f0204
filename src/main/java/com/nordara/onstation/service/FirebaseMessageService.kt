/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications on the chat
 * channel. onMessageReceived reads the title and body entries of the data map and creates the
 * channel on Android O and later. It then builds a PendingIntent that opens MainActivity and posts
 * the notification under a random id. When both title and body are missing or empty, the text
 * comes from the raw data map instead. onNewToken only logs the refreshed token.
 */
package com.nordara.onstation.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.nordara.onstation.App
import com.nordara.onstation.log
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import kotlin.random.Random

class FirebaseMessageService : FirebaseMessagingService() {

    /**
     * Channel ids and data keys; in this class only CHANNEL_ID_NEW_CHAT is used, and the data map
     * is read with literal keys equal to TITLE and BODY.
     */
    companion object {
        const val CHANNEL_ID_ADDED_TO_FLAG = "Added to Flag"
        const val CHANNEL_ID_TEST = "Test"

        const val CHANNEL_ID_NEW_CHAT = "Chat"

        const val MESSAGE = "message"
        const val TITLE = "title"
        const val BODY = "body"
        const val FLAG_ID = "flagId"
        const val FLAG_NAME = "flagName"
        const val REQUEST_ID = "requestId"
        const val PRIORITY = "priority"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        log { "new token: $token" }

    }

    override fun onMessageReceived(message: RemoteMessage) {

        log { "on message received from SNS" }

        // Only the data payload is read here; any notification payload on the message is not used.
        val data = message.data

        val title = data["title"]
        val body = data["body"]

        // The id ranges from 1 to Int.MAX_VALUE - 2 because the upper bound is exclusive, so each
        // message normally adds a separate notification; two equal draws would replace one
        // another.
        val notificationId = Random.nextInt(1, Int.MAX_VALUE - 1)

        // Channels exist only from API 26; the channel is created before notify on every message,
        // and creating an existing id again with the same values has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel =
                NotificationChannel(CHANNEL_ID_NEW_CHAT, CHANNEL_ID_NEW_CHAT, importance)
            channel.description = "New chat"
            channel.setShowBadge(false);
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // Tapping the notification opens MainActivity with the extra IS_LOAD_MESSAGE_FRAGMENT set
        // to true.
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("IS_LOAD_MESSAGE_FRAGMENT", true)
        // Request code 0 on every message makes all notifications share one PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_IMMUTABLE is required from Android
        // 12.
        val pendingIntent = PendingIntent.getActivity(
            App.ctx,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        log { "building notification, title: $title, body: $body" }

        // Without title and body, the raw data map is shown, stripped of its leading key and closing brace
        val builder = if (title.isNullOrEmpty() && body.isNullOrEmpty()) {
            // The second setContentText replaces the first. For a map printing as
            // "{message=hello}", subSequence(9, 14) yields "hello". A map printing shorter than
            // 10 characters, such as "{}", gives an empty text.
            NotificationCompat.Builder(App.ctx, CHANNEL_ID_NEW_CHAT)
                .setSmallIcon(R.drawable.ic_logo_notification)
                .setColor(ContextCompat.getColor(App.ctx, R.color.onstation_green))
                .setContentTitle(title)
                .setContentText(body)
                .setContentText(
                    message.data.toString().subSequence(
                        minOf(9, message.data.toString().length - 1),
                        message.data.toString().length - 1
                    )
                )
                .setContentIntent(pendingIntent)
                .setChannelId(CHANNEL_ID_NEW_CHAT)
        } else {
            // Here at least one of title and body is non-empty; the other may still be null and
            // then shows nothing.
            NotificationCompat.Builder(App.ctx, CHANNEL_ID_NEW_CHAT)
                .setSmallIcon(R.drawable.ic_logo_notification)
                .setColor(ContextCompat.getColor(App.ctx, R.color.onstation_green))
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setChannelId(CHANNEL_ID_NEW_CHAT)
        }

        // The log message uses the same test as the builder choice, so it tells which kind of
        // notification was posted.
        with(NotificationManagerCompat.from(App.ctx)) {
            notify(notificationId, builder.build())

            if (title.isNullOrEmpty() && body.isNullOrEmpty()) {
                log { "showed push notification to user" }
            } else {
                log { "showed chat notification to user" }
            }

        }
    }
}
