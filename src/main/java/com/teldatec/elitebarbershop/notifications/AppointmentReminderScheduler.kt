/*
 * Sets one wake-up alarm per appointment, one hour before it starts, that delivers the
 * appointment's service, date and time to AppointmentReminderReceiver. Appointments whose reminder
 * time has already passed are skipped, and so are those with an unparseable date or time. Nothing
 * is scheduled without notification permission. Exact alarms are used when the system allows them
 * and inexact ones otherwise, and both kinds may fire in idle mode.
 */
package com.teldatec.elitebarbershop.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.teldatec.elitebarbershop.data.AppointmentDto
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object AppointmentReminderScheduler {
    /**
     * The date and time are joined with a space before parsing, so they must be "yyyy-MM-dd" and
     * "HH:mm" respectively.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    fun schedule(context: Context, appointments: List<AppointmentDto>) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now = System.currentTimeMillis()

        appointments.forEach { appointment ->
            val triggerAt = parseToMillis(appointment.date, appointment.time) - (60 * 60 * 1000L)
            if (triggerAt <= now) return@forEach

            val intent = Intent(context, AppointmentReminderReceiver::class.java).apply {
                putExtra("service", appointment.service)
                putExtra("date", appointment.date)
                putExtra("time", appointment.time)
            }
            // Using the appointment id as the request code keeps each appointment's PendingIntent
            // distinct. Scheduling the same id again matches the existing one, so its extras are
            // updated and its alarm is replaced.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appointment.id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val hasNotificationPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasNotificationPermission) return@forEach

            // The exact-alarm capability check exists only from API 31. Earlier versions are
            // treated as always allowed.
            val canExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                alarmManager.canScheduleExactAlarms()
            } else {
                true
            }

            if (canExact) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent
                )
            } else {
                // The inexact fallback lets the system deliver the reminder later than one hour
                // before the appointment.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent
                )
            }
        }
    }

    private fun parseToMillis(date: String, time: String): Long {
        return try {
            LocalDateTime.parse("$date $time", formatter)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        } catch (e: Exception) {
            // Returning 0 makes the caller's triggerAt <= now test drop this appointment.
            0L
        }
    }
}
