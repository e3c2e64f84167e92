/*
 * Declares the booking backend's endpoints as Retrofit suspend functions, each returning a type
 * decoded by Gson. Calls that need authentication take the whole Authorization header value as a
 * string, so the caller must add the scheme; AppRepository passes "Bearer <token>". Login,
 * registration, password reset, config and availability send no header. The paths are relative and
 * resolve against the base URL given to the Retrofit builder.
 */
package com.teldatec.elitebarbershop.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @POST("api/login.php")
    suspend fun login(@Body body: AuthRequest): AuthResponse

    @POST("api/register.php")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    @POST("api/login-google.php")
    suspend fun loginGoogle(@Body body: GoogleLoginRequest): AuthResponse

    @POST("api/request-password-reset.php")
    suspend fun requestPasswordReset(@Body body: PasswordResetRequest): BasicResponse

    @POST("api/save-fcm-token.php")
    suspend fun saveFcmToken(
        @Header("Authorization") bearer: String,
        @Body body: SaveFcmTokenRequest
    ): BasicResponse

    @GET("api/appointments.php")
    suspend fun appointments(@Header("Authorization") bearer: String): AppointmentsResponse

    @POST("api/create-appointment.php")
    suspend fun createAppointment(
        @Header("Authorization") bearer: String,
        @Body body: CreateAppointmentRequest
    ): BasicResponse

    /**
     * Posts the same body as cancelAppointment to the path without .php; AppRepository calls it
     * only after the .php path answers 404.
     */
    @POST("api/cancel-appointment")
    suspend fun cancelAppointmentRoute(
        @Header("Authorization") bearer: String,
        @Body body: CancelAppointmentRequest
    ): BasicResponse

    @POST("api/cancel-appointment.php")
    suspend fun cancelAppointment(
        @Header("Authorization") bearer: String,
        @Body body: CancelAppointmentRequest
    ): BasicResponse

    @POST("api/update-profile.php")
    suspend fun updateProfile(
        @Header("Authorization") bearer: String,
        @Body body: UpdateProfileRequest
    ): ProfileUpdateResponse

    @GET("api/app-config.php")
    suspend fun appConfig(): AppConfigResponse

    /**
     * The date string goes into the query exactly as given; nothing here checks or formats it.
     */
    @GET("api/availability.php")
    suspend fun availability(@Query("date") date: String): AvailabilityResponse
}
