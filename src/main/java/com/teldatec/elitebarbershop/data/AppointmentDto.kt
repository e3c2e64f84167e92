/*
 * Holds one appointment as the server sends it. SerializedName maps the snake_case keys to these
 * properties. Prices are kept as strings, so any arithmetic or formatting happens outside this
 * class.
 */
package com.teldatec.elitebarbershop.data

import com.google.gson.annotations.SerializedName

data class AppointmentDto(
    val id: Int,
    val service: String,
    val date: String,
    val time: String,
    val status: String? = null,
    @SerializedName("admin_notice")
    val adminNotice: String? = null,
    @SerializedName("promo_code")
    val promoCode: String? = null,
    @SerializedName("discount_percent")
    val discountPercent: Int? = null,
    @SerializedName("original_price")
    val originalPrice: String? = null,
    @SerializedName("final_price")
    val finalPrice: String? = null
)
