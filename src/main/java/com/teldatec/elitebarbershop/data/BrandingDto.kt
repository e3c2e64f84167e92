/*
 * Branding content parsed by Gson from snake_case JSON keys. It holds the hero image, the gallery
 * images, and the title and subtitle for the services section.
 */
package com.teldatec.elitebarbershop.data

import com.google.gson.annotations.SerializedName

data class BrandingDto(
    @SerializedName("hero_image") val heroImage: String,
    @SerializedName("gallery_images") val galleryImages: List<String>,
    @SerializedName("services_section_title") val servicesSectionTitle: String,
    @SerializedName("services_section_subtitle") val servicesSectionSubtitle: String
)
