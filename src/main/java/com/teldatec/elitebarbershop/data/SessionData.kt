/*
 * Groups the session token, user name and phone, each defaulting to an empty string.
 */
package com.teldatec.elitebarbershop.data

data class SessionData(val token: String = "", val userName: String = "",
                        val userPhone: String = "")
