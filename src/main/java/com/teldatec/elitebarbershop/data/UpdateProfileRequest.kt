package com.teldatec.elitebarbershop.data

/**
 * Property names are the JSON keys. A null password field is left out, so the password stays.
 */
data class UpdateProfileRequest(
    val telefon: String? = null,
    val current_password: String? = null,
    val new_password: String? = null
)
