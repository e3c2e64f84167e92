/*
 * Gson decodes the app-config reply into this: a success flag, branding, services and a message.
 */
package com.teldatec.elitebarbershop.data

data class AppConfigResponse(
    val success: Boolean,
    val branding: BrandingDto? = null,
    val services: List<ServiceOptionDto> = emptyList(),
    val message: String? = null,
)
