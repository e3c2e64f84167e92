/*
 * Turns Firebase Cloud Messaging callbacks into app actions: a new registration token triggers a
 * background subscription to the promotions topic and an upload of that token, and each incoming
 * message becomes a high-priority notification. Token work runs on an IO coroutine so the callback
 * returns at once, and runCatching discards any failure.
 */
package com.teldatec.elitebarbershop.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.teldatec.elitebarbershop.R
import com.teldatec.elitebarbershop.data.AppRepository
import com.teldatec.elitebarbershop.data.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AppFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Read once, before the coroutine starts, so the background work uses the application
        // context rather than the service.
        val appContext = applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                FirebaseMessaging.getInstance().subscribeToTopic("promotions")
                // first() reads the stored session once and then stops collecting.
                val session = SessionStore(appContext).session.first()
                // A blank session token skips the upload, but the topic subscription above has
                // already run.
                if (session.token.isNotBlank()) {
                    AppRepository().saveFcmToken(session.token, token)
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // These fallbacks apply when the message has no notification payload or it lacks a title
        // or body.
        val title = message.notification?.title ?: "Elite Barbershop"
        val body = message.notification?.body ?: "Nouveau message."
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "fcm_channel"
        val channel = NotificationChannel(
            channelId,
            "Notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Promotions et messages importants"
            enableVibration(true)
            setShowBadge(true)
        }
        // Creating a channel whose id already exists does not duplicate it, so calling this for
        // every message is harmless.
        manager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(title))
            .setSubText("Elite Barbershop")
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // The modulo keeps the id within Int range, for example 5,000,000,000 % 2,147,483,647 =
        // 705,032,706, so a later notification does not overwrite an earlier one.
        manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }
}
