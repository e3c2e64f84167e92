/*
 * Shows the one-hour appointment reminder when the alarm set by AppointmentReminderScheduler
 * fires. It reads the service, time and date extras, turning missing ones into empty strings, and
 * reformats the date for display. It then makes sure the appointments channel exists and posts a
 * notification with a one-line summary and an expanded multi-line body.
 */
package com.teldatec.elitebarbershop.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.teldatec.elitebarbershop.R
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class AppointmentReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val service = intent.getStringExtra("service").orEmpty()
        val time = intent.getStringExtra("time").orEmpty()
        val rawDate = intent.getStringExtra("date").orEmpty()
        // A yyyy-MM-dd value is shown as dd/MM/yyyy.
        val date = try {
            LocalDate.parse(rawDate, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        } catch (e: Exception) {
            // Any value that does not parse, including an empty extra, is shown exactly as
            // received.
            rawDate
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "appointments_channel"
        val channel = NotificationChannel(
            channelId,
            "Rendez-vous",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Rappels de rendez-vous clients"
            enableVibration(true)
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)

        // The "1 heure" text matches the 60-minute offset that the scheduler subtracts before
        // setting the alarm.
        val fullBody = "Votre rendez-vous commence dans 1 heure.\nHeure: $time\nDate: $date\nService: $service"

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Rappel de rendez-vous")
            .setContentText("Dans 1h: $time - $date - $service")
            .setStyle(NotificationCompat.BigTextStyle().bigText(fullBody).setBigContentTitle("Rappel de rendez-vous"))
            .setSubText("Elite Barbershop")
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // The time-based id works as in the messaging service, so several reminders can be visible
        // at once.
        manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }
}
