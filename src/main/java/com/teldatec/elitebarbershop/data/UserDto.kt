package com.teldatec.elitebarbershop.data

/**
 * The signed-in user as the server sends it; the property names are the JSON keys.
 */
data class UserDto(val ime: String, val prezime: String, val telefon: String)
