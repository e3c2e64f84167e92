/*
 * Holds one service option; price and duration are kept as unparsed strings.
 */
package com.teldatec.elitebarbershop.data

data class ServiceOptionDto(val slug: String, val name: String, val description: String,
                             val price: String, val duration: String)
