/*
 * Gives everything inside EliteBarbershopTheme one fixed dark Material 3 scheme; it sets only
 * primary, onPrimary, background and surface, and the other roles keep darkColorScheme's defaults.
 */
package com.teldatec.elitebarbershop.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val BarberColors = darkColorScheme(
    primary = Color(0xFFD4AF37),
    onPrimary = Color(0xFF1A1A1A),
    background = Color(0xFF121212),
    surface = Color(0xFF1E1E1E)
)

@Composable
fun EliteBarbershopTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BarberColors, content = content)
}
