/*
 * A plain value pairing a sector index with its label and color.
 */
package com.example.humantechnology.model

import androidx.compose.ui.graphics.Color

data class Sector(
    val index: Int,
    val label: String,
    val color: Color
)
