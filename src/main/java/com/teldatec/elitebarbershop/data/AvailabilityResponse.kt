/*
 * Availability reply for one date, parsed by Gson. It reports whether the shop is closed and lists
 * the unavailable times.
 */
package com.teldatec.elitebarbershop.data

import com.google.gson.annotations.SerializedName

data class AvailabilityResponse(
    val success: Boolean,
    val date: String? = null,
    @SerializedName("is_closed") val isClosed: Boolean = false,
    @SerializedName("unavailable_times") val unavailableTimes: List<String> = emptyList(),
    val message: String? = null
)
