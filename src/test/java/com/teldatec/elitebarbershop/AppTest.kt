/*
 * Drives MainActivity through Compose test actions under Robolectric, against BookingStubServer.
 * The server starts once per class and hands its URL over in the booking.baseUrl system property
 * before any activity is created. Every action goes through text, which waits up to ten seconds
 * for the label, takes the first node matching it exactly and scrolls to it. Tests check the
 * screen and also the state behind it: the activity's view model, the stored DataStore session and
 * the server's records. Each test registers its own random phone, because the server keeps its
 * users for the whole JVM.
 */
package com.teldatec.elitebarbershop

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.teldatec.elitebarbershop.data.SessionStore
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.BookingStubServer

/** The jobs as a user runs them on MainActivity's screen, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Launches a fresh MainActivity for every test.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The DataStore outlives each test's activity, as it outlives a process's activities.
    @After
    fun forgetSession() = runBlocking { SessionStore(rule.activity).clearSession() }

    /**
     * Read anew on each use; for the same activity ViewModelProvider returns the instance the
     * screen already uses.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /**
     * The wait matches substrings, but the node taken must carry the whole label; [0] picks the
     * first when several do.
     */
    private fun text(label: String): SemanticsNodeInteraction {
        shows(label)
        return rule.onAllNodesWithText(label)[0].performScrollTo()
    }

    /**
     * Replaces the field's whole text, so typing a second date does not append to the first.
     */
    private fun type(label: String, value: String) = text(label).performTextReplacement(value)

    private fun click(label: String) = text(label).performClick()

    /**
     * Substring matching lets a check name just the start of a longer message, e.g. "Salon fermé à
     * cette date. Choisis".
     */
    private fun shows(label: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(label, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Eight random digits after "06" give a ten-digit number such as 0612345678, and the email is
     * built from it, so phone and email rarely clash with earlier tests.
     */
    private fun register(phone: String = "06${(10_000_000..99_999_999).random()}"): String {
        type("Prénom", "Ana")
        type("Nom", "Test")
        type("Email", "$phone@example.com")
        type("Téléphone (inscription)", phone)
        type("Mot de passe (inscription)", "secret1")
        click("S'inscrire")
        // Returns only once the signed-in greeting shows.
        shows("Bonjour Ana Test")
        return phone
    }

    @Test
    fun startShowsServicesAndImagesFromServer() {
        shows("Coupe homme")
        rule.onNodeWithText("25.00 € · 30 min").assertExists()
        // The hero and gallery URLs are built by the server on its own base URL under images/.
        assertTrue(vm.uiState.value.heroImage.endsWith("images/hero.png"))
        assertEquals(2, vm.uiState.value.galleryImages.size)
        // single() fails unless BarberApp asked for exactly one permission.
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.single())
    }

    @Test
    fun registerSignsInSavesSessionAndPushToken() {
        val phone = register()
        shows(phone)
        val session = runBlocking { SessionStore(rule.activity).session.first() }
        assertEquals("Ana Test", session.userName)
        assertEquals(vm.uiState.value.token, session.token)
        // The push token is saved in the background, so the test waits until the server holds it
        // under the registered email.
        rule.waitUntil(10_000) { BookingStubServer.fcmTokens["$phone@example.com"] != null }
        assertTrue("promotions" in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun loginRefusalShowsErrorAndDismisses() {
        type("Téléphone", "0600000000")
        type("Mot de passe", "faux")
        click("Se connecter")
        shows("Erreur de connexion: Numéro de téléphone inconnu")
        // OK must clear the error in the view model, not only hide it.
        click("OK")
        rule.waitUntil { vm.uiState.value.error == null }
    }

    @Test
    fun loginWithPhoneAndPassword() {
        val phone = register()
        click("Se déconnecter")
        shows("Se connecter")
        type("Téléphone", phone)
        type("Mot de passe", "secret1")
        click("Se connecter")
        shows("Bonjour Ana Test")
    }

    @Test
    fun googleSignInNeedsAnAccountOnTheDevice() {
        click("Continuer avec Google")
        shows("Aucun compte Google")
        shadowOf(AccountManager.get(rule.activity)).addAccount(Account("lea@gmail.com", "com.google"))
        click("Continuer avec Google")
        shows("Bonjour lea")
    }

    /**
     * A blank email is refused first; after registering and signing out, the account's email is
     * accepted.
     */
    @Test
    fun passwordResetAsksForAnEmail() {
        click("Envoyer le lien")
        shows("Indiquez votre email.")
        val phone = register()
        click("Se déconnecter")
        type("Email du compte", "$phone@example.com")
        click("Envoyer le lien")
        shows("Un email de réinitialisation a été envoyé")
    }

    /**
     * Goes through a closed day, a booking with a promo code, a double booking and a cancellation,
     * all on one account.
     */
    @Test
    fun bookCheckListAndCancel() {
        register()
        // next() gives the Sunday strictly after today, the server's closed day; booking it with
        // no service chosen must be refused.
        val sunday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SUNDAY))
        type("Date (AAAA-MM-JJ)", sunday.toString())
        click("Vérifier la disponibilité")
        shows("Salon fermé à cette date.")
        click("Réserver")
        shows("Salon fermé à cette date. Choisis")

        // Eight days after that Sunday is the Monday a week later, always open and at least eight
        // days ahead.
        val monday = sunday.plusDays(8).toString()
        click("Coupe homme (25.00 €)")
        type("Date (AAAA-MM-JJ)", monday)
        click("Vérifier la disponibilité")
        // Waits for the availability answer to clear the closed flag from the Sunday check before
        // going on.
        rule.waitUntil(10_000) { !vm.uiState.value.selectedDateClosed }
        type("Heure (HH:MM)", "10:00")
        // ELITE10 takes 10 %: 25.00 × (100 − 10) / 100 = 22.50, as the price line then shows.
        type("Code promo", "ELITE10")
        click("Réserver")
        shows("Statut : confirmé")
        rule.onNodeWithText("Code promo : ELITE10 (-10 %)").assertExists()
        rule.onNodeWithText("Prix : 25.00 € → 22.50 €").assertExists()

        // The same Monday is checked again, so 10:00 now shows as taken and a second booking at
        // that time is refused.
        click("Vérifier la disponibilité")
        shows("Heures prises : 10:00")
        click("Réserver")
        shows("Ce créneau est déjà bloqué/réservé")

        // Cancelling changes the card's status, and refreshing shows the server's "Rendez-vous
        // annulé" message.
        click("Annuler")
        shows("Statut : annulé")
        click("Actualiser")
        shows("Rendez-vous annulé")
    }

    @Test
    fun profileUpdateNeedsTheCurrentPasswordAndLogoutForgetsTheSession() {
        register()
        // A new random "05" phone plus a new password without the current one must be refused; the
        // second try includes it.
        type("Téléphone", "05${(10_000_000..99_999_999).random()}")
        type("Nouveau mot de passe", "nouveau1")
        click("Mettre à jour le profil")
        shows("Mot de passe actuel incorrect")
        type("Mot de passe actuel", "secret1")
        click("Mettre à jour le profil")
        shows("Profil mis à jour")
        val phone = vm.uiState.value.userPhone
        assertTrue(phone.startsWith("05"))
        // The new phone must reach both the state and the stored session.
        assertEquals(phone, runBlocking { SessionStore(rule.activity).session.first() }.userPhone)

        click("Se déconnecter")
        shows("Se connecter")
        shows("Coupe homme")
        // After logout the stored token reads as empty.
        assertEquals("", runBlocking { SessionStore(rule.activity).session.first() }.token)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            System.setProperty("booking.baseUrl", BookingStubServer.start())
        }
    }
}
