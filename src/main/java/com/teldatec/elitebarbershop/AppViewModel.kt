/*
 * Keeps the app's whole screen state in one StateFlow of UiState and turns each user action into a
 * coroutine on viewModelScope that calls AppRepository and copies the result into that state. At
 * start it loads the shop configuration, then reads the stored session; a non-blank token marks
 * the user signed in and starts appointment loading and push-token sync. The three sign-in paths
 * and profile updates persist the session through SessionStore, so it survives restarts. Creating
 * or cancelling an appointment reloads the list, which in turn reschedules reminders. The token
 * held in UiState gates every authenticated call: those methods return silently while it is blank,
 * so sign-in must fill it before they run.
 */
package com.teldatec.elitebarbershop

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.teldatec.elitebarbershop.data.AppRepository
import com.teldatec.elitebarbershop.data.SessionStore
import com.teldatec.elitebarbershop.notifications.AppointmentReminderScheduler
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import retrofit2.HttpException

/**
 * Each public action launches its own coroutine and returns at once, so callers get results only
 * by observing uiState, never as return values.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppRepository()
    private val sessionStore = SessionStore(application.applicationContext)

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // loadAppConfig launches a separate coroutine and does not suspend, so the
            // configuration request runs alongside the session read rather than before it.
            loadAppConfig()
            // first() takes only the session stored at this moment; later changes to the store are
            // not observed here.
            val session = sessionStore.session.first()
            if (session.token.isNotBlank()) {
                _uiState.value = _uiState.value.copy(
                    loggedIn = true,
                    token = session.token,
                    userName = session.userName,
                    userPhone = session.userPhone,
                )
                loadAppointments()
                syncFcmToken()
            }
        }
    }

    /**
     * Turns any failure into user text: an HTTP error shows its status code and reason, an
     * IOException such as a lost connection shows a fixed network message, and anything else shows
     * its own message. For example, an IllegalStateException built from a null server message has
     * no message, so the fallback text is used.
     */
    private fun throwableMessage(t: Throwable, fallback: String): String {
        return when (t) {
            is HttpException -> "HTTP ${t.code()}: ${t.message()}"
            is IOException -> "Erreur réseau. Vérifie Internet/domaine."
            else -> t.message ?: fallback
        }
    }

    /**
     * Clears both error and message but leaves loading and all data untouched.
     */
    fun clearMessage() {
        _uiState.value = _uiState.value.copy(error = null, message = null)
    }

    fun login(phone: String, password: String) {
        viewModelScope.launch {
            // Old error and message are cleared first, so a result from an earlier action cannot
            // stay on screen during this request.
            _uiState.value = _uiState.value.copy(loading = true, error = null, message = null)
            try {
                val response = repository.login(phone, password)
                // A reply counts as success only with all three conditions; a success flag without
                // a token or user is treated as failure, and its message becomes the error text.
                if (!response.success || response.token.isNullOrBlank() || response.user == null) {
                    throw IllegalStateException(response.message)
                }

                val user = response.user
                // trim drops the joining space when one part is empty: ime "Ana" with prezime ""
                // gives "Ana", and two empty parts give an empty name.
                val displayName = "${user.ime} ${user.prezime}".trim()
                // The session is saved before the state switches to signed in, so if saving
                // throws, the catch block leaves the user signed out with an error.
                sessionStore.saveSession(response.token, displayName, user.telefon)

                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loggedIn = true,
                    token = response.token,
                    userName = displayName,
                    userPhone = user.telefon,
                    message = response.message,
                )
                // Both follow-up calls read the token from uiState, so they must come after the
                // state update above or they would find it blank and do nothing.
                loadAppointments()
                syncFcmToken()
            } catch (t: Throwable) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = "Erreur de connexion: ${throwableMessage(t, "Échec de connexion")}",
                )
            }
        }
    }

    /**
     * Follows the same steps as login, but sends the registration fields and uses its own error
     * prefix.
     */
    fun register(
        firstName: String,
        lastName: String,
        email: String,
        phone: String,
        password: String,
    ) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loading = true, error = null, message = null)
            try {
                val response = repository.register(firstName, lastName, email, phone, password)
                if (!response.success || response.token.isNullOrBlank() || response.user == null) {
                    throw IllegalStateException(response.message)
                }

                val user = response.user
                val displayName = "${user.ime} ${user.prezime}".trim()
                sessionStore.saveSession(response.token, displayName, user.telefon)

                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loggedIn = true,
                    token = response.token,
                    userName = displayName,
                    userPhone = user.telefon,
                    message = response.message,
                )
                loadAppointments()
                syncFcmToken()
            } catch (t: Throwable) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = "Erreur d'inscription: ${throwableMessage(t, "Échec d'inscription")}",
                )
            }
        }
    }

    /**
     * Exchanges a Google ID token for a server session through the same success check and session
     * saving as login.
     */
    fun loginWithGoogle(idToken: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loading = true, error = null, message = null)
            try {
                val response = repository.loginWithGoogle(idToken)
                if (!response.success || response.token.isNullOrBlank() || response.user == null) {
                    throw IllegalStateException(response.message)
                }

                val user = response.user
                val displayName = "${user.ime} ${user.prezime}".trim()
                sessionStore.saveSession(response.token, displayName, user.telefon)

                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loggedIn = true,
                    token = response.token,
                    userName = displayName,
                    userPhone = user.telefon,
                    message = response.message,
                )
                loadAppointments()
                syncFcmToken()
            } catch (t: Throwable) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = "Erreur Google login: ${throwableMessage(t, "Échec connexion Google")}",
                )
            }
        }
    }

    fun requestPasswordReset(email: String) {
        viewModelScope.launch {
            // A blank or all-space email sets an error without sending a request or showing
            // loading; an earlier message is left in place.
            val cleanEmail = email.trim()
            if (cleanEmail.isBlank()) {
                _uiState.value = _uiState.value.copy(error = "Indiquez votre email.")
                return@launch
            }
            _uiState.value = _uiState.value.copy(loading = true, error = null, message = null)
            try {
                val response = repository.requestPasswordReset(cleanEmail)
                if (!response.success) {
                    throw IllegalStateException(response.message)
                }
                _uiState.value = _uiState.value.copy(loading = false, message = response.message)
            } catch (t: Throwable) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = "Erreur reset mot de passe: ${throwableMessage(t, "Échec envoi email")}",
                )
            }
        }
    }

    /**
     * Uses the token held in state rather than a parameter, so it does nothing until a sign-in or
     * the stored session has filled it.
     */
    fun loadAppointments() {
        viewModelScope.launch {
            val token = _uiState.value.token
            if (token.isBlank()) return@launch

            // message is not cleared here, so a success text from createAppointment or
            // cancelAppointment survives the reload that follows them.
            _uiState.value = _uiState.value.copy(loading = true, error = null)
            try {
                val response = repository.myAppointments(token)
                if (!response.success) {
                    throw IllegalStateException(response.message ?: "Échec du chargement des rendez-vous")
                }
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    appointments = response.appointments,
                )
                // Reminders are scheduled from the full list only after a successful load; a
                // failed load leaves earlier reminders as they were.
                AppointmentReminderScheduler.schedule(getApplication(), response.appointments)
            } catch (t: Throwable) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = "Erreur chargement rendez-vous: ${throwableMessage(t, "Échec des rendez-vous")}",
                )
            }
        }
    }

    /**
     * Needs no token and sets no loading flag; on failure the previous services and images remain.
     */
    fun loadAppConfig() {
        viewModelScope.launch {
            try {
                val response = repository.appConfig()
                if (!response.success) {
                    throw IllegalStateException(response.message ?: "Échec du chargement de la configuration")
                }
                _uiState.value = _uiState.value.copy(
                    services = response.services,
                    heroImage = response.branding?.heroImage.orEmpty(),
                    galleryImages = response.branding?.galleryImages.orEmpty(),
                )
            } catch (t: Throwable) {
                _uiState.value = _uiState.value.copy(
                    error = "Erreur configuration: ${throwableMessage(t, "Échec de la configuration")}",
                )
            }
        }
    }

    /**
     * This sets no loading flag. On failure the previous unavailableTimes, selectedDateClosed and
     * availabilityDate stay in place.
     */
    fun checkAvailability(date: String) {
        viewModelScope.launch {
            // A blank date is ignored, leaving the last availability result unchanged.
            if (date.isBlank()) return@launch
            try {
                val response = repository.availability(date)
                if (!response.success) {
                    throw IllegalStateException(response.message ?: "Échec du chargement des disponibilités")
                }
                _uiState.value = _uiState.value.copy(
                    unavailableTimes = response.unavailableTimes,
                    selectedDateClosed = response.isClosed,
                    availabilityDate = date,
                )
            } catch (t: Throwable) {
                _uiState.value = _uiState.value.copy(
                    error = "Erreur disponibilité: ${throwableMessage(t, "Échec des disponibilités")}",
                )
            }
        }
    }

    fun createAppointment(
        service: String,
        date: String,
        time: String,
        promoCode: String,
    ) {
        viewModelScope.launch {
            val token = _uiState.value.token
            if (token.isBlank()) return@launch
            // Both checks use the result of the last successful checkAvailability call, and only
            // when it was made for this date; otherwise the server decides. They run before
            // loading is set, so a refusal shows no spinner.
            val checked = _uiState.value.availabilityDate == date
            if (checked && _uiState.value.selectedDateClosed) {
                _uiState.value = _uiState.value.copy(error = "Salon fermé à cette date. Choisis une autre date.")
                return@launch
            }
            // For example, if the last check for this date returned unavailableTimes containing
            // "10:00", a request for "10:00" is refused locally with no network call.
            if (checked && _uiState.value.unavailableTimes.contains(time)) {
                _uiState.value = _uiState.value.copy(error = "Ce créneau est déjà bloqué/réservé. Choisis une autre heure.")
                return@launch
            }
            _uiState.value = _uiState.value.copy(loading = true, error = null, message = null)
            try {
                val response = repository.createAppointment(token, service, date, time, promoCode)
                if (!response.success) {
                    throw IllegalStateException(response.message)
                }
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    message = response.message,
                )
                // Reloads the list so the new appointment and its reminder appear; errors from
                // that reload replace this success only through the error field.
                loadAppointments()
            } catch (t: Throwable) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = "Erreur création rendez-vous: ${throwableMessage(t, "Échec de création")}",
                )
            }
        }
    }

    /**
     * Like createAppointment, it needs a token and reloads the list afterwards so cancelled
     * appointments drop out of the reminders too.
     */
    fun cancelAppointment(appointmentId: Int) {
        viewModelScope.launch {
            val token = _uiState.value.token
            if (token.isBlank()) return@launch
            _uiState.value = _uiState.value.copy(loading = true, error = null, message = null)
            try {
                val response = repository.cancelAppointment(token, appointmentId)
                if (!response.success) {
                    throw IllegalStateException(response.message)
                }
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    message = response.message,
                )
                loadAppointments()
            } catch (t: Throwable) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = "Erreur annulation rendez-vous: ${throwableMessage(t, "Échec d'annulation")}",
                )
            }
        }
    }

    fun updateProfile(
        phone: String,
        currentPassword: String,
        newPassword: String,
    ) {
        viewModelScope.launch {
            val token = _uiState.value.token
            if (token.isBlank()) return@launch
            _uiState.value = _uiState.value.copy(loading = true, error = null, message = null)
            try {
                val response = repository.updateProfile(token, phone, currentPassword, newPassword)
                // The reply must include the updated user, because the name and phone shown are
                // rebuilt from it rather than from the values sent.
                if (!response.success || response.user == null) {
                    throw IllegalStateException(response.message)
                }
                val displayName = "${response.user.ime} ${response.user.prezime}".trim()
                // The existing token is stored again with the new name and phone, so a restart
                // shows the updated profile.
                sessionStore.saveSession(token, displayName, response.user.telefon)
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    userName = displayName,
                    userPhone = response.user.telefon,
                    message = response.message,
                )
            } catch (t: Throwable) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = "Erreur mise à jour profil: ${throwableMessage(t, "Échec profil")}",
                )
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The stored session is cleared before the state is reset, so a restart cannot bring
            // the old token back. UiState() also resets services, images and availability to their
            // defaults, so the configuration is loaded again for the signed-out screen.
            sessionStore.clearSession()
            // A fresh UiState has a blank token, so every authenticated action returns early until
            // the next sign-in.
            _uiState.value = UiState()
            loadAppConfig()
        }
    }

    /**
     * Fetches this device's Firebase messaging token, sends it to the server with the session
     * token, then subscribes to the promotions topic. The steps run in order, so if the upload
     * fails the subscription is skipped.
     */
    private fun syncFcmToken() {
        viewModelScope.launch {
            val token = _uiState.value.token
            if (token.isBlank()) return@launch
            try {
                val fcmToken = FirebaseMessaging.getInstance().token.await()
                // Runs only after the FCM token is available, since await suspends until Firebase
                // returns it or throws.
                repository.saveFcmToken(token, fcmToken)
                FirebaseMessaging.getInstance().subscribeToTopic("promotions").await()
            } catch (_: Throwable) {
                // Token sync errors are ignored
            }
        }
    }
}
