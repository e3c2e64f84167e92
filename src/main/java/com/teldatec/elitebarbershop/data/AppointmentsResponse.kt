/*
 * Reply of the appointments call: a success flag, the list of appointments and an optional
 * message.
 */
package com.teldatec.elitebarbershop.data

data class AppointmentsResponse(
    val success: Boolean,
    val appointments: List<AppointmentDto> = emptyList(),
    val message: String? = null,
)
