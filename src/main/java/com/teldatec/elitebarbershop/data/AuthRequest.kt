/*
 * Login body; Gson uses these property names as the JSON keys.
 */
package com.teldatec.elitebarbershop.data

data class AuthRequest(
    val telefon: String,
    val password: String
)
