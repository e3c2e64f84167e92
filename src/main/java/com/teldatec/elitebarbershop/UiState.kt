package com.teldatec.elitebarbershop

import com.teldatec.elitebarbershop.data.AppointmentDto
import com.teldatec.elitebarbershop.data.ServiceOptionDto

/**
 * Defaults describe a signed-out state with nothing loaded; a null error or message means there is no
 * message.
 */
data class UiState(
    val loading: Boolean = false,
    val loggedIn: Boolean = false,
    val token: String = "",
    val userName: String = "",
    val userPhone: String = "",
    val appointments: List<AppointmentDto> = emptyList(),
    val services: List<ServiceOptionDto> = emptyList(),
    val unavailableTimes: List<String> = emptyList(),
    val selectedDateClosed: Boolean = false,
    val availabilityDate: String = "",
    val heroImage: String = "",
    val galleryImages: List<String> = emptyList(),
    val error: String? = null,
    val message: String? = null
)
