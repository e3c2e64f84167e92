/*
 * Password reset request body; its email property is the JSON key.
 */
package com.teldatec.elitebarbershop.data

data class PasswordResetRequest(val email: String)
