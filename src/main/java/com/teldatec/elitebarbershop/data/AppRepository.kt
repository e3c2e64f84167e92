/*
 * Wraps ApiService so callers pass plain values instead of request objects and header strings. The
 * constructor builds one OkHttp client that logs request lines and one Retrofit instance, and
 * every method goes through that single api. The base URL comes from the booking.baseUrl system
 * property, with a fixed default. Methods that take a token prefix it with "Bearer ", and optional
 * text fields are sent as null when blank. Errors reach the caller as exceptions, except a 404 on
 * cancellation, which is retried on another path.
 */
package com.teldatec.elitebarbershop.data

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AppRepository {
    private val api: ApiService

    init {
        // Request bodies and headers carry passwords and bearer tokens, so only the request line is logged.
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        val client = OkHttpClient.Builder().addInterceptor(logging).build()

        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("booking.baseUrl", "https://booking.example/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        api = retrofit.create(ApiService::class.java)
    }

    suspend fun login(phone: String, password: String) = api.login(
        AuthRequest(
            telefon = phone,
            password = password
        )
    )

    /**
     * confirmPassword is filled from the same password argument, so the two fields sent are always
     * equal.
     */
    suspend fun register(
        firstName: String,
        lastName: String,
        email: String,
        phone: String,
        password: String
    ) = api.register(
        RegisterRequest(
            ime = firstName,
            prezime = lastName,
            email = email,
            telefon = phone,
            password = password,
            confirmPassword = password,
        )
    )

    suspend fun loginWithGoogle(idToken: String) = api.loginGoogle(
        GoogleLoginRequest(idToken = idToken)
    )

    suspend fun requestPasswordReset(email: String) = api.requestPasswordReset(
        PasswordResetRequest(email = email)
    )

    suspend fun myAppointments(token: String) = api.appointments("Bearer $token")

    suspend fun saveFcmToken(token: String, fcmToken: String) = api.saveFcmToken(
        "Bearer $token",
        SaveFcmTokenRequest(fcmToken = fcmToken, deviceName = "Android")
    )

    suspend fun createAppointment(
        token: String,
        service: String,
        date: String,
        time: String,
        promoCode: String
    ) = api.createAppointment(
        "Bearer $token",
        CreateAppointmentRequest(
            service = service,
            date = date,
            time = time,
            promoCode = promoCode.takeIf { it.isNotBlank() },
        )
    )

    // Falls back to the route without the .php suffix when the script is not found.
    suspend fun cancelAppointment(token: String, appointmentId: Int) = run {
        val header = "Bearer $token"
        val request = CancelAppointmentRequest(appointmentId = appointmentId)
        try {
            api.cancelAppointment(header, request)
        } catch (e: HttpException) {
            // A 404 triggers one retry on the route without .php, and any error from that retry is
            // not caught. Other status codes such as 500 are rethrown, and non-HTTP errors such as
            // IOException pass through without the retry.
            if (e.code() == 404) {
                api.cancelAppointmentRoute(header, request)
            } else {
                throw e
            }
        }
    }

    suspend fun updateProfile(
        token: String,
        phone: String,
        currentPassword: String,
        newPassword: String
    ) = api.updateProfile(
        "Bearer $token",
        UpdateProfileRequest(
            telefon = phone,
            current_password = currentPassword.takeIf { it.isNotBlank() },
            new_password = newPassword.takeIf { it.isNotBlank() },
        )
    )

    suspend fun appConfig() = api.appConfig()

    suspend fun availability(date: String) = api.availability(date)
}
