/*
 * Holds reusable composable lambdas for the round history screen: a 24dp trailing spacer typed as
 * a LazyItemScope extension so it can be lazy list item content, and a centred empty-state
 * message. Each is an object val, so every lambda is built once and shared by all callers.
 */
package com.example.humantechnology.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.humantechnology.ui.theme.TextMuted
import com.example.humantechnology.ui.theme.TextPrimary

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsRoundHistoryScreen {

  // Trailing space at the end of the history list
  @JvmField
  val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(
        modifier = Modifier.height(24.dp),
    )
  }

  // Shown while there are no draw results yet
  @JvmField
  val emptyHistory: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Heading in the primary colour, with size and weight set directly rather than taken from
      // the theme typography.
      Text(
          text = "还没有开奖记录",
          color = TextPrimary,
          fontSize = 16.sp,
          fontWeight = FontWeight.Bold,
      )
      Spacer(
          modifier = Modifier.height(6.dp),
      )
      // Secondary line uses the theme's bodySmall style and the muted colour, so it reads below
      // the heading.
      Text(
          text = "每天 12:00 / 18:00 / 21:00 由服务端自动开奖",
          color = TextMuted,
          style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}
