/*
 * Shares one empty composable lambda for callers needing content that draws nothing.
 */
package com.example.humantechnology.ui

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsSectorWheel {

  // Empty composable content
  @JvmField
  val emptyContent: @Composable () -> Unit = {}
}
