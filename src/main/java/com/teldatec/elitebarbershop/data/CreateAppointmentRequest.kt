/*
 * Booking request body with service, date and time, plus an optional promo code sent as
 * promo_code.
 */
package com.teldatec.elitebarbershop.data

import com.google.gson.annotations.SerializedName

data class CreateAppointmentRequest(
    val service: String,
    val date: String,
    val time: String,
    @SerializedName("promo_code") val promoCode: String? = null
)
