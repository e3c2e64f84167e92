// Stand-in for Google sign-in, which needs Google Play services and Google's servers: it makes an
// unsigned ID token (header.payload. in base64url, as a JWT) from the Google account on the device.
package com.google.android.gms.auth

import android.accounts.AccountManager
import android.content.Context
import android.util.Base64
import com.google.gson.Gson

object GoogleSignInStandIn {
    /** Throws when the device has no Google account. */
    fun idToken(context: Context): String {
        // Takes the first Google account with no picker, where Google sign-in lets the user
        // choose.
        val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()
            ?: throw IllegalStateException("Aucun compte Google sur cet appareil.")
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        fun part(value: Map<String, String>) = Base64.encodeToString(Gson().toJson(value).toByteArray(), flags)
        return part(mapOf("alg" to "none")) + "." + part(mapOf("email" to account.name)) + "."
    }
}
