/*
 * Declares the fixed, fully opaque ARGB colors that Theme.kt maps into the Material dark scheme,
 * plus an eight-entry list of segment colors.
 */
package com.example.humantechnology.ui.theme

import androidx.compose.ui.graphics.Color

// Gold-on-night slot-machine palette.
val GoldBright = Color(0xFFFFD166)
val GoldDeep = Color(0xFFF0A500)
val NightBase = Color(0xFF0E0B1F)
val NightSurface = Color(0xFF1A1533)
val NightSurfaceVariant = Color(0xFF2A2148)
/**
 * NeonPink and NeonCyan become the scheme's secondary and tertiary accents in Theme.kt.
 */
val NeonPink = Color(0xFFFF5C8A)
val NeonCyan = Color(0xFF2EE6C5)
/**
 * TextPrimary is the on-color for both background and surface; TextSecondary and TextMuted become
 * onSurfaceVariant and outline.
 */
val TextPrimary = Color(0xFFF7F2FF)
val TextSecondary = Color(0xFFB9AEE0)
val TextMuted = Color(0xFF8C82B0)

// Colors for the wheel segments.
val WheelColors = listOf(
    Color(0xFFE5383B),
    Color(0xFF8338EC),
    Color(0xFF3A86FF),
    Color(0xFF06D6A0),
    Color(0xFFFFBE0B),
    Color(0xFFEF476F),
    Color(0xFF118AB2),
    Color(0xFF6D597A),
)
