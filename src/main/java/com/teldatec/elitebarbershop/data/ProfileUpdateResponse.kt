/*
 * Reply to a profile update: a success flag, a message and optionally the user.
 */
package com.teldatec.elitebarbershop.data

data class ProfileUpdateResponse(
    val success: Boolean,
    val message: String,
    val user: UserDto? = null
)
