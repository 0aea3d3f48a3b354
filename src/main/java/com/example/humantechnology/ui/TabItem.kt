/*
 * Holds a tab's label and icon, both as strings.
 */
package com.example.humantechnology.ui

internal data class TabItem(
    val label: String,
    val icon: String
)
