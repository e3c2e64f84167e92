/*
 * Registration request body for Gson; confirmPassword is sent as confirm_password, the other
 * fields under their own names.
 */
package com.teldatec.elitebarbershop.data

import com.google.gson.annotations.SerializedName

data class RegisterRequest(val ime: String, val prezime: String, val email: String,
                            val telefon: String, val password: String,
                            @SerializedName("confirm_password") val confirmPassword: String)
