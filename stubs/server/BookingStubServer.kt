// A stand-in of the booking server for tests and the start command: in memory, not the real server.
package stubs.server

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.teldatec.elitebarbershop.data.*
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object BookingStubServer {
    private const val CANCELLED = "annulé"
    private const val PHONE_TAKEN = "Ce numéro de téléphone est déjà utilisé"
    private val dir = File("stubs/server")
    private val gson = Gson()
    private val authed = setOf("api/appointments.php", "api/create-appointment.php", "api/cancel-appointment.php",
        "api/cancel-appointment", "api/update-profile.php", "api/save-fcm-token.php")
    private var baseUrl: String? = null
    private lateinit var config: Config
    private val users = mutableListOf<User>()
    private val tokens = HashMap<String, User>()
    private val appointments = mutableListOf<Pair<User, AppointmentDto>>()

    /** Paths (e.g. "api/cancel-appointment.php") that answer 404, so a test can exercise the app's fallback route. */
    val missingPaths: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Device push tokens saved per user email (filled by save-fcm-token.php). */
    val fcmTokens: MutableMap<String, String> = ConcurrentHashMap()

    private class Config(
        @SerializedName("closed_day") val closedDay: String,
        @SerializedName("promo_codes") val promoCodes: Map<String, Int>,
        val branding: BrandingDto,
        val services: List<ServiceOptionDto>,
    )

    private class User(val ime: String, val prezime: String, val email: String,
                       var telefon: String, var password: String) {
        fun dto() = UserDto(ime, prezime, telefon)
    }

    /** Starts the server once per JVM (later calls return the same URL); returns the base URL, e.g. "http://127.0.0.1:PORT/". */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        config = gson.fromJson(File(dir, "app-config.json").readText(), Config::class.java)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { handle(it) }
        server.start()
        return "http://127.0.0.1:${server.address.port}/".also { baseUrl = it }
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        if (path in missingPaths) return notFound(ex)
        if (path.startsWith("images/")) {
            val image = File(dir, path.removePrefix("images/"))
            val ok = image.parentFile == dir && image.isFile
            return if (ok) send(ex, 200, image.readBytes(), "image/png") else notFound(ex)
        }
        val body = ex.requestBody.reader().readText().ifBlank { "{}" }
        val user = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
        if (path in authed && user == null) return send(ex, 401, fail("Session invalide"))
        val reply: Any = when (path) {
            "api/app-config.php" -> config.branding.let { b ->
                val url = { name: String -> "${baseUrl}images/$name" }
                AppConfigResponse(true, b.copy(heroImage = url(b.heroImage), galleryImages = b.galleryImages.map(url)),
                    config.services)
            }
            "api/availability.php" ->
                availability(ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("date=") })
            "api/register.php" -> register(parse(body))
            "api/login.php" -> login(parse(body))
            "api/login-google.php" -> loginGoogle(parse(body))
            "api/request-password-reset.php" -> when (findByEmail(text(parse<PasswordResetRequest>(body).email))) {
                null -> fail("Aucun compte avec cet email")
                else -> BasicResponse(true, "Un email de réinitialisation a été envoyé")
            }
            "api/appointments.php" ->
                AppointmentsResponse(true, appointments.filter { it.first === user }.map { it.second })
            "api/create-appointment.php" -> create(user!!, parse(body))
            "api/update-profile.php" -> updateProfile(user!!, parse(body))
            "api/save-fcm-token.php" -> {
                fcmTokens[user!!.email] = text(parse<SaveFcmTokenRequest>(body).fcmToken)
                BasicResponse(true, "Jeton enregistré")
            }
            "api/cancel-appointment.php", "api/cancel-appointment" -> {
                val id = parse<CancelAppointmentRequest>(body).appointmentId
                val i = appointments.indexOfFirst { it.first === user && it.second.id == id }
                if (i < 0) return send(ex, 200, fail("Rendez-vous introuvable"))
                appointments[i] = user!! to appointments[i].second.copy(status = CANCELLED)
                BasicResponse(true, "Rendez-vous annulé")
            }
            else -> return notFound(ex)
        }
        send(ex, 200, reply)
    }

    private fun send(ex: HttpExchange, code: Int, reply: Any, type: String = "application/json; charset=utf-8") {
        val bytes = reply as? ByteArray ?: gson.toJson(reply).toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun notFound(ex: HttpExchange) = send(ex, 404, "Not found".toByteArray(), "text/plain")
    private fun fail(message: String) = BasicResponse(false, message)
    private inline fun <reified T> parse(body: String): T = gson.fromJson(body, T::class.java)

    /** Gson leaves absent fields null even when Kotlin declares them non-null. */
    private fun text(v: String?) = v.orEmpty()
    private fun findByEmail(email: String) = users.firstOrNull { it.email.equals(email, ignoreCase = true) }
    private fun parseDate(s: String) = runCatching { LocalDate.parse(s) }.getOrNull()
    private fun closed(day: LocalDate) = day.dayOfWeek.name == config.closedDay.uppercase()
    private fun taken(date: String) =
        appointments.map { it.second }.filter { it.date == date && it.status != CANCELLED }.map { it.time }

    private fun session(user: User, message: String): AuthResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return AuthResponse(true, message, token, user.dto())
    }

    private fun availability(query: String?): AvailabilityResponse {
        val day = parseDate(text(query).removePrefix("date="))
            ?: return AvailabilityResponse(false, message = "Date invalide")
        return AvailabilityResponse(true, day.toString(), closed(day), taken(day.toString()).sorted())
    }

    private fun register(r: RegisterRequest): Any {
        val f = listOf<String?>(r.ime, r.prezime, r.email, r.telefon, r.password, r.confirmPassword).map { text(it) }
        if (f.any { it.isBlank() }) return fail("Tous les champs sont obligatoires")
        if (users.any { it.telefon == f[3] }) return fail(PHONE_TAKEN)
        if (findByEmail(f[2]) != null) return fail("Cet email est déjà utilisé")
        if (f[4] != f[5]) return fail("Les mots de passe ne correspondent pas")
        return session(User(f[0], f[1], f[2], f[3], f[4]).also { users += it }, "Compte créé avec succès")
    }

    private fun login(r: AuthRequest): Any {
        val phone = text(r.telefon)
        val user = users.firstOrNull { phone.isNotBlank() && it.telefon == phone }
            ?: return fail("Numéro de téléphone inconnu")
        if (user.password != text(r.password)) return fail("Mot de passe incorrect")
        return session(user, "Connexion réussie")
    }

    /** The id token is an unsigned JWT whose middle part is base64url JSON with email and name. */
    private fun loginGoogle(r: GoogleLoginRequest): Any {
        val claims: Map<*, *> = runCatching {
            val payload = Base64.getUrlDecoder().decode(text(r.idToken).split('.')[1])
            gson.fromJson(String(payload, Charsets.UTF_8), Map::class.java)
        }.getOrNull() ?: emptyMap<String, Any>()
        val email = (claims["email"] as? String)?.takeIf { it.isNotBlank() } ?: return fail("Jeton Google invalide")
        val name = (claims["name"] as? String)?.takeIf { it.isNotBlank() } ?: email.substringBefore('@')
        val user = findByEmail(email)
            ?: User(name, "", email, "", UUID.randomUUID().toString()).also { users += it }
        return session(user, "Connexion réussie")
    }

    private fun create(user: User, r: CreateAppointmentRequest): BasicResponse {
        val day = parseDate(text(r.date))
        val time = runCatching { LocalTime.parse(text(r.time), DateTimeFormatter.ofPattern("HH:mm")) }.getOrNull()
        if (day == null || time == null) return fail("Date ou heure invalide")
        if (closed(day)) return fail("Le salon est fermé ce jour-là")
        if (time.toString() in taken(day.toString())) return fail("Ce créneau est déjà réservé")
        val wanted = text(r.service)
        val service = config.services.firstOrNull { it.slug == wanted || it.name == wanted }
            ?: return fail("Service inconnu")
        val promo = text(r.promoCode).ifBlank { null }?.let { code ->
            config.promoCodes.entries.firstOrNull { it.key.equals(code, ignoreCase = true) }
                ?: return fail("Code promo invalide")
        }
        val finalPrice = service.price.toDouble() * (100 - (promo?.value ?: 0)) / 100
        appointments += user to AppointmentDto(appointments.size + 1, service.name, day.toString(), time.toString(),
            "confirmé", null, promo?.key, promo?.value, service.price, "%.2f".format(Locale.US, finalPrice))
        return BasicResponse(true, "Rendez-vous confirmé")
    }

    private fun updateProfile(user: User, r: UpdateProfileRequest): Any {
        val phone = text(r.telefon)
        val newPassword = text(r.new_password)
        if (phone.isNotBlank() && users.any { it !== user && it.telefon == phone }) return fail(PHONE_TAKEN)
        if (newPassword.isNotBlank() && text(r.current_password) != user.password) {
            return fail("Mot de passe actuel incorrect")
        }
        if (phone.isNotBlank()) user.telefon = phone
        if (newPassword.isNotBlank()) user.password = newPassword
        return ProfileUpdateResponse(true, "Profil mis à jour", user.dto())
    }
}
