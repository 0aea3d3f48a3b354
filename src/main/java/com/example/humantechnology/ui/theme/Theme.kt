/*
 * Builds one Material 3 dark color scheme from the palette constants and wraps composable content
 * in MaterialTheme with it and the shared Typography, so UI placed inside HumanTechnologyTheme
 * reads these colors and text styles from MaterialTheme.
 */
package com.example.humantechnology.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each accent gets a near-black on-color and each night background gets light text, keeping
 * content readable; roles not named here keep darkColorScheme defaults.
 */
private val SlotColorScheme = darkColorScheme(
    primary = GoldBright,
    onPrimary = Color(0xFF2B1B00),
    primaryContainer = Color(0xFF3B2C00),
    onPrimaryContainer = GoldBright,
    secondary = NeonPink,
    onSecondary = Color(0xFF33000F),
    secondaryContainer = Color(0xFF3D0F22),
    onSecondaryContainer = Color(0xFFFFD7E2),
    tertiary = NeonCyan,
    onTertiary = Color(0xFF00201B),
    background = NightBase,
    onBackground = TextPrimary,
    surface = NightSurface,
    onSurface = TextPrimary,
    surfaceVariant = NightSurfaceVariant,
    onSurfaceVariant = TextSecondary,
    error = Color(0xFFFF6B6B),
    onError = Color.White,
    outline = TextMuted,
)

/**
 * No shapes argument is passed, so MaterialTheme's default shapes apply.
 */
@Composable
fun HumanTechnologyTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // darkTheme is not read; the single dark scheme is always applied.
    MaterialTheme(
        colorScheme = SlotColorScheme,
        typography = Typography,
        content = content,
    )
}
