/*
 * Draws the screen from AppViewModel's uiState flow and passes every user action back as a view
 * model call, so no composable here changes UiState itself. BarberApp collects the state, asks
 * once for the notification permission, shows the spinner and any error or message, then picks
 * SignedOut or SignedIn from loggedIn. Form text is kept apart from UiState, in rememberSaveable
 * strings made by input. It survives recomposition and activity recreation, and it is read only
 * when a button passes it to the view model. Notice, Field and Section keep every form looking the
 * same.
 */
package com.teldatec.elitebarbershop

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.google.android.gms.auth.GoogleSignInStandIn

/**
 * The whole UI: the public screen with the sign-in forms when signed out, the booking screen when
 * signed in. Every action goes through the view model, and everything shown comes from its UiState.
 */
@Composable
fun BarberApp(vm: AppViewModel) {
    // Each UiState the view model emits recomposes the screen, and the delegate means every read
    // below sees the latest value.
    val state by vm.uiState.collectAsState()
    val context = LocalContext.current
    // Reminders and push messages need POST_NOTIFICATIONS on Android 13+: asked once at start.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on Unit, so it runs once when BarberApp enters composition, not on each recomposition;
    // the launcher's callback is empty, so a refusal changes nothing on screen.
    LaunchedEffect(Unit) {
        // Below Android 13 notifications need no runtime grant, and an already granted permission
        // is not asked again, so the dialog shows at most once per start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding keeps content clear of system bars and cutouts; the whole page is one
        // vertically scrolled column, which is why AppTest scrolls to each node before using it.
        Column(
            Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Elite Barbershop", style = MaterialTheme.typography.headlineMedium)
            // The spinner is drawn above the content, not instead of it, so the forms stay visible
            // while a request runs.
            if (state.loading) CircularProgressIndicator()
            // An error and a message can show together, each with its own OK, and both OK buttons
            // call the same clearMessage.
            state.error?.let { Notice(it, MaterialTheme.colorScheme.error, vm) }
            state.message?.let { Notice(it, MaterialTheme.colorScheme.primary, vm) }
            // loggedIn alone chooses the page; leaving a page drops the rememberSaveable fields
            // inside it, so signing out and back in starts with empty forms.
            if (state.loggedIn) SignedIn(state, vm) else SignedOut(state, vm)
        }
    }
}

/**
 * weight(1f) lets the text take all the width the OK button does not need, which keeps the button
 * at the right edge.
 */
@Composable
private fun Notice(text: String, color: Color, vm: AppViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = color, modifier = Modifier.weight(1f))
        TextButton(onClick = vm::clearMessage) { Text("OK") }
    }
}

/**
 * Takes the MutableState itself, so the field both shows it and writes it back; secret masks the
 * text and asks the keyboard for password input.
 */
@Composable
private fun Field(label: String, value: MutableState<String>, secret: Boolean = false) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (secret) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * The lambda runs only when the slot is first created, so a later change to initial does not reset
 * the field; each call site keeps its own slot by position.
 */
@Composable
private fun input(initial: String = "") = rememberSaveable { mutableStateOf(initial) }

@Composable
private fun Section(title: String) {
    // The 16 dp top padding adds to the column's 8 dp spacing to set each section apart.
    Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 16.dp))
}

@Composable
private fun SignedOut(state: UiState, vm: AppViewModel) {
    val context = LocalContext.current
    // A blank heroImage draws nothing rather than an empty 180 dp box.
    if (state.heroImage.isNotBlank()) {
        AsyncImage(state.heroImage, "Salon", Modifier.fillMaxWidth().height(180.dp), contentScale = ContentScale.Crop)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each gallery URL becomes a 96 dp square, cropped to fill it.
        state.galleryImages.forEach { AsyncImage(it, "Galerie", Modifier.size(96.dp), contentScale = ContentScale.Crop) }
    }
    Section("Nos services")
    state.services.forEach {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(it.name, fontWeight = FontWeight.Bold)
                Text(it.description)
                // Price and duration print as the server sends them, so "25.00" and "30 min" give
                // "25.00 € · 30 min".
                Text("${it.price} € · ${it.duration}")
            }
        }
    }

    Section("Connexion")
    val phone = input()
    val password = input()
    Field("Téléphone", phone)
    Field("Mot de passe", password, secret = true)
    // The raw phone and password go to login; nothing is checked on this side.
    Button(onClick = { vm.login(phone.value, password.value) }) { Text("Se connecter") }
    // Kept outside UiState because this failure happens on the device before any view model call;
    // plain remember, so it is lost on recreation.
    var googleError by remember { mutableStateOf<String?>(null) }
    // Clears the last error first. idToken throws when the device has no Google account, and its
    // message is shown below; otherwise the token goes straight to loginWithGoogle.
    OutlinedButton(onClick = {
        googleError = null
        runCatching { GoogleSignInStandIn.idToken(context) }
            .onSuccess(vm::loginWithGoogle)
            .onFailure { googleError = it.message }
    }) { Text("Continuer avec Google") }
    googleError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    Section("Mot de passe oublié")
    val resetEmail = input()
    Field("Email du compte", resetEmail)
    // A blank email is sent as is, and AppTest expects "Indiquez votre email." in return.
    TextButton(onClick = { vm.requestPasswordReset(resetEmail.value) }) { Text("Envoyer le lien") }

    Section("Créer un compte")
    // The sign-up form has its own states and labels, apart from the login form, so typing in one
    // never fills the other and a test can find each field by its exact label.
    val firstName = input()
    val lastName = input()
    val email = input()
    val newPhone = input()
    val newPassword = input()
    Field("Prénom", firstName)
    Field("Nom", lastName)
    Field("Email", email)
    Field("Téléphone (inscription)", newPhone)
    Field("Mot de passe (inscription)", newPassword, secret = true)
    Button(onClick = {
        vm.register(firstName.value, lastName.value, email.value, newPhone.value, newPassword.value)
    }) { Text("S'inscrire") }
}

@Composable
private fun SignedIn(state: UiState, vm: AppViewModel) {
    Text("Bonjour ${state.userName}", style = MaterialTheme.typography.titleLarge)
    Text(state.userPhone)

    Section("Prendre rendez-vous")
    // Holds the chosen service's slug and stays empty until a row is tapped; an empty slug is
    // still passed to createAppointment.
    var service by rememberSaveable { mutableStateOf("") }
    state.services.forEach {
        Row(
            Modifier.fillMaxWidth().selectable(service == it.slug) { service = it.slug },
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(selected = service == it.slug, onClick = { service = it.slug })
            Text("${it.name} (${it.price} €)")
        }
    }
    val date = input()
    val time = input()
    val promo = input()
    Field("Date (AAAA-MM-JJ)", date)
    // Checks only the date; the answer comes back through selectedDateClosed and unavailableTimes.
    OutlinedButton(onClick = { vm.checkAvailability(date.value) }) { Text("Vérifier la disponibilité") }
    if (state.selectedDateClosed) Text("Salon fermé à cette date.", color = MaterialTheme.colorScheme.error)
    // Lists the taken times in the order received, joined by commas, e.g. "Heures prises : 10:00"
    // once 10:00 is booked.
    if (state.unavailableTimes.isNotEmpty()) Text("Heures prises : ${state.unavailableTimes.joinToString(", ")}")
    Field("Heure (HH:MM)", time)
    Field("Code promo", promo)
    // Sends the selected slug and the three fields unchecked.
    Button(onClick = { vm.createAppointment(service, date.value, time.value, promo.value) }) { Text("Réserver") }

    Section("Mes rendez-vous")
    TextButton(onClick = vm::loadAppointments) { Text("Actualiser") }
    if (state.appointments.isEmpty()) Text("Aucun rendez-vous.")
    state.appointments.forEach {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("${it.service} · ${it.date} ${it.time}", fontWeight = FontWeight.Bold)
                // Optional fields show only when present: the promo line needs promoCode, a
                // missing discount prints 0 and a missing price prints "-". ELITE10 on 25.00 gives
                // "Prix : 25.00 € → 22.50 €".
                it.status?.let { status -> Text("Statut : $status") }
                it.adminNotice?.let { notice -> Text("Note du salon : $notice") }
                it.promoCode?.let { code -> Text("Code promo : $code (-${it.discountPercent ?: 0} %)") }
                Text("Prix : ${it.originalPrice ?: "-"} € → ${it.finalPrice ?: "-"} €")
                // Cancels by id; the card stays in the list, and AppTest then expects it to read
                // "Statut : annulé".
                OutlinedButton(onClick = { vm.cancelAppointment(it.id) }) { Text("Annuler") }
            }
        }
    }

    Section("Mon profil")
    // Prefilled with the current phone only when first shown, since input ignores later values of
    // userPhone.
    val phone = input(state.userPhone)
    val currentPassword = input()
    val newPassword = input()
    Field("Téléphone", phone)
    Field("Mot de passe actuel", currentPassword, secret = true)
    Field("Nouveau mot de passe", newPassword, secret = true)
    // All three values go to updateProfile as typed, blanks included.
    Button(onClick = { vm.updateProfile(phone.value, currentPassword.value, newPassword.value) }) {
        Text("Mettre à jour le profil")
    }
    OutlinedButton(onClick = vm::logout) { Text("Se déconnecter") }
}
