/*
 * Checks AppViewModel, the reminder scheduler and receiver, and the push service directly, with no
 * UI, against the same server as AppTest. waitFor runs the main looper by hand and polls, because
 * work posted to the main thread runs only when the looper is idled under Robolectric. reset
 * restores what tests change: the stored session, the server's missing paths and the base URL
 * property. Users stay on the server for the whole JVM, so signedIn registers a random phone each
 * time.
 */
package com.teldatec.elitebarbershop

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.teldatec.elitebarbershop.data.AppointmentDto
import com.teldatec.elitebarbershop.data.SessionStore
import com.teldatec.elitebarbershop.notifications.AppFirebaseMessagingService
import com.teldatec.elitebarbershop.notifications.AppointmentReminderReceiver
import com.teldatec.elitebarbershop.notifications.AppointmentReminderScheduler
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.BookingStubServer

/** The rules that the jobs rest on, through AppViewModel and the notification classes. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Getters, so each read sees the alarms and notifications as they are now.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications

    /**
     * Granted before each test, because the scheduler sets no alarm without it.
     */
    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @After
    fun reset() {
        runBlocking { SessionStore(app).clearSession() }
        BookingStubServer.missingPaths.clear()
        // One test points the property at an unused port, so the next test needs the server's URL
        // back.
        System.setProperty("booking.baseUrl", url)
    }

    /**
     * Up to 1000 rounds of 10 ms, about ten seconds, and each round idles the main looper before
     * checking.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    private fun signedIn(): Pair<AppViewModel, String> {
        val phone = "07${(10_000_000..99_999_999).random()}"
        val vm = AppViewModel(app)
        vm.register("Ana", "Test", "$phone@example.com", phone, "secret1")
        waitFor { vm.uiState.value.loggedIn }
        return vm to phone
    }

    /** A day that many days ahead, moved off Sunday, the stub server's closed day. */
    private fun openDay(daysAhead: Long) = LocalDate.now().plusDays(daysAhead).let {
        // ISO day 7 is Sunday, so a day that lands on a Sunday moves to the Monday after.
        if (it.dayOfWeek.value == 7) it.plusDays(1) else it
    }

    private fun error(vm: AppViewModel): String {
        waitFor { vm.uiState.value.error != null }
        return vm.uiState.value.error!!
    }

    /**
     * A new view model on the same DataStore must sign in from the stored session with the same
     * phone and token; after logout the next one must start signed out.
     */
    @Test
    fun storedSessionIsRestoredAtStartUntilLogout() {
        val (first, phone) = signedIn()
        val next = AppViewModel(app)
        waitFor { next.uiState.value.loggedIn && next.uiState.value.services.isNotEmpty() }
        assertEquals(phone, next.uiState.value.userPhone)
        assertEquals(first.uiState.value.token, next.uiState.value.token)
        next.logout()
        waitFor { !next.uiState.value.loggedIn }
        val afterLogout = AppViewModel(app)
        // Waiting for services makes sure the start's loading has finished before loggedIn is
        // checked.
        waitFor { afterLogout.uiState.value.services.isNotEmpty() }
        assertEquals(false, afterLogout.uiState.value.loggedIn)
    }

    @Test
    fun failuresReachTheUserWithTheirCause() {
        // login.php answers 404, and the error must carry "HTTP 404" after its prefix.
        BookingStubServer.missingPaths += "api/login.php"
        val vm = AppViewModel(app)
        vm.login("0600000000", "secret1")
        assertTrue(error(vm).startsWith("Erreur de connexion: HTTP 404"))

        // A loopback port where the test expects no server, so every request fails before any HTTP
        // answer.
        System.setProperty("booking.baseUrl", "http://127.0.0.1:1/")
        val offline = AppViewModel(app)
        error(offline) // the start's configuration request fails first
        offline.requestPasswordReset("ana@example.com")
        assertEquals("Erreur reset mot de passe: Erreur réseau. Vérifie Internet/domaine.", error(offline))
    }

    /**
     * First, with cancel-appointment.php missing, cancelling must still work through the route
     * without .php. Then a stored token the server does not know gives 401 when appointments load
     * at start. With nothing missing, cancelling must report that 401 rather than try the route.
     */
    @Test
    fun cancelFallsBackToTheRouteOnlyOn404() {
        val (vm, _) = signedIn()
        val day = openDay(400)
        vm.createAppointment("coupe-barbe", day.toString(), "09:30", "")
        waitFor { vm.uiState.value.appointments.isNotEmpty() }
        BookingStubServer.missingPaths += "api/cancel-appointment.php"
        vm.cancelAppointment(vm.uiState.value.appointments[0].id)
        waitFor { vm.uiState.value.appointments[0].status == "annulé" }

        runBlocking { SessionStore(app).saveSession("jeton-inconnu", "Ana", "0600000000") }
        val stale = AppViewModel(app)
        assertTrue(error(stale).startsWith("Erreur chargement rendez-vous: HTTP 401"))
        stale.clearMessage()
        BookingStubServer.missingPaths.clear()
        stale.cancelAppointment(1)
        assertTrue(error(stale).startsWith("Erreur annulation rendez-vous: HTTP 401"))
    }

    /**
     * Booking 15:00 on an open day sets an alarm for 14:00 local time that day, and firing it must
     * post a notification naming that day.
     */
    @Test
    fun bookingSetsAReminderOneHourBeforeThatShowsTheDate() {
        val (vm, _) = signedIn()
        val day = openDay(60)
        vm.createAppointment("coupe-homme", day.toString(), "15:00", "")
        waitFor { vm.uiState.value.appointments.isNotEmpty() && alarms.isNotEmpty() }
        val booked = vm.uiState.value.appointments[0]
        val start = LocalDateTime.parse("${booked.date}T${booked.time}").atZone(ZoneId.systemDefault())
        assertEquals(start.minusHours(1).toInstant().toEpochMilli(), alarms.single().triggerAtTime)

        // The system fires the alarm: the receiver gets the alarm's intent.
        val intent = shadowOf(alarms.single().operation).savedIntent
        // Exactly one declared receiver matches the alarm's intent, so the system would deliver it
        // there.
        assertEquals(1, app.packageManager.queryBroadcastReceivers(intent, 0).size)
        AppointmentReminderReceiver().onReceive(app, intent)
        val text = notifications.last().extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString()
        // The date appears with day and month padded to two digits, then the year, separated by
        // slashes.
        assertTrue(text, text.contains("%02d/%02d/%d".format(day.dayOfMonth, day.monthValue, day.year)))
    }

    /**
     * Of four appointments only one alarm remains: id 7 at 11:00 replaces id 7 at 10:00, the past
     * day is skipped and "9:30" does not parse. With the permission then denied, id 10 adds
     * nothing.
     */
    @Test
    fun remindersSkipPastUnparseableAndUnpermittedAndReplaceTheSameAppointment() {
        val future = LocalDate.now().plusDays(3).toString()
        val appointment = AppointmentDto(7, "Coupe homme", future, "10:00")
        AppointmentReminderScheduler.schedule(app, listOf(
            appointment, appointment.copy(time = "11:00"),
            AppointmentDto(8, "Coupe homme", "2020-01-01", "10:00"),
            AppointmentDto(9, "Coupe homme", future, "9:30"),
        ))
        assertEquals(1, alarms.size)

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppointmentReminderScheduler.schedule(app, listOf(appointment.copy(id = 10)))
        assertEquals(1, alarms.size)
    }

    /**
     * A new push token goes to the server for the stored session's user, and a message's title and
     * body appear as a notification.
     */
    @Test
    fun pushTokenIsSavedForTheStoredSessionAndMessagesAreShown() {
        val (_, phone) = signedIn()
        val service = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()
        service.onNewToken("nouveau-jeton")
        waitFor { BookingStubServer.fcmTokens["$phone@example.com"] == "nouveau-jeton" }

        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("Promo", "-20 % ce week-end")))
        val extras = notifications.last().extras
        assertEquals("Promo", extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        assertEquals("-20 % ce week-end", extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
    }

    companion object {
        /**
         * Kept so reset can restore the property after a test changes it.
         */
        private lateinit var url: String

        @JvmStatic
        @BeforeClass
        fun startServer() {
            url = BookingStubServer.start()
            System.setProperty("booking.baseUrl", url)
        }
    }
}
