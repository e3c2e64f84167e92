/*
 * Cancellation request body that identifies the appointment by its appointment_id key.
 */
package com.teldatec.elitebarbershop.data

import com.google.gson.annotations.SerializedName

data class CancelAppointmentRequest(
    @SerializedName("appointment_id") val appointmentId: Int
)
