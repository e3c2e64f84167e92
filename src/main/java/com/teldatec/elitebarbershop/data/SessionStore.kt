/*
 * Keeps the signed-in session (token, user name and phone) in the preferences DataStore named
 * "session", so it outlives the process. saveSession writes all three keys and clearSession
 * empties the store. session reads them back as a flow and turns any missing key into an empty
 * string, so after clearSession every field reads "".
 */
package com.teldatec.elitebarbershop.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// The delegate keeps one DataStore per process, however many SessionStore instances there are.
private val Context.sessionDataStore by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("token")
    private val userNameKey = stringPreferencesKey("user_name")
    private val userPhoneKey = stringPreferencesKey("user_phone")

    val session: Flow<SessionData> = context.sessionDataStore.data.map {
        SessionData(it[tokenKey].orEmpty(), it[userNameKey].orEmpty(), it[userPhoneKey].orEmpty())
    }

    suspend fun saveSession(token: String, userName: String, userPhone: String) {
        // One edit, so a reader never sees a new token next to the previous user's name.
        context.sessionDataStore.edit {
            it[tokenKey] = token
            it[userNameKey] = userName
            it[userPhoneKey] = userPhone
        }
    }

    suspend fun clearSession() {
        context.sessionDataStore.edit { it.clear() }
    }
}
