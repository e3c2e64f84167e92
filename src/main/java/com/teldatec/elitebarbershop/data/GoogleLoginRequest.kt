/*
 * Login request body that sends a Google ID token under the id_token key.
 */
package com.teldatec.elitebarbershop.data

import com.google.gson.annotations.SerializedName

data class GoogleLoginRequest(
    @SerializedName("id_token")
    val idToken: String
)
