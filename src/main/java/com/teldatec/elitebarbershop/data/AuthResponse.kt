/*
 * Authentication reply with a success flag, message, and an optional token and user.
 */
package com.teldatec.elitebarbershop.data

data class AuthResponse(
    val success: Boolean,
    val message: String,
    val token: String? = null,
    val user: UserDto? = null
)
