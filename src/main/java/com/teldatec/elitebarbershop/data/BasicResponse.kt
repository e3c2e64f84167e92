/*
 * Minimal server reply that carries only a success flag and a message.
 */
package com.teldatec.elitebarbershop.data

data class BasicResponse(
    val success: Boolean,
    val message: String
)
