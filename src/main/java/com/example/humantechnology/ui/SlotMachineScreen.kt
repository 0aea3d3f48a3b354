/*
 * Drives a three-reel slot whose outcome comes from a network call. A tap disables the button,
 * starts the roll sound and a kick animation, and runs spinSlotCatching on IO through async.
 * applySpinResult receives that Deferred along with every state holder, the sound and the points
 * callback. awaitSpinOutcome then waits on the same Deferred so the roll sound can stop and a win
 * or tick cue can play. The jackpot pool and miss count are loaded once on entry.
 */
package com.example.humantechnology.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.humantechnology.model.User
import com.example.humantechnology.net.RemoteStore
import com.example.humantechnology.ui.theme.GoldBright
import com.example.humantechnology.ui.theme.NeonCyan
import com.example.humantechnology.ui.theme.NeonPink
import com.example.humantechnology.ui.theme.NightSurface
import com.example.humantechnology.ui.theme.NightSurfaceVariant
import com.example.humantechnology.ui.theme.TextMuted
import com.example.humantechnology.ui.theme.TextPrimary
import com.example.humantechnology.ui.theme.TextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Slot machine: each spin is settled by the server (slot_spin); the reels show its three symbols,
 * the payout and the new points, which go up through [onPointsChanged].
 */
@Composable
fun SlotMachineScreen(
    user: User,
    onPointsChanged: (Int) -> Unit,
) {
    // Read during composition so SlotSound can be built from the current context.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built once per composition and reused across recompositions, so the same player object is
    // started, stopped and released.
    val sound = remember { SlotSound(context) }
    // Keyed on sound, so SoundReleaseEffect's cleanup runs when the screen leaves composition.
    DisposableEffect(sound) { SoundReleaseEffect(sound) }

    // Null until the first spin, which keeps the placeholder reels and hides the result line.
    val result = remember { mutableStateOf<RemoteStore.SlotResult?>(null) }
    // Shows 0 until loadJackpotInfo returns. If it returns null, the value stays at 0 until
    // applySpinResult is given the holder.
    val jpPool = remember { mutableIntStateOf(0) }
    // Held as a Long, separate from the Int pool.
    val jpFailures = remember { mutableLongStateOf(0L) }
    // Null hides the jackpot banner. Each tap resets it before the new spin.
    val jpHitAmount = remember { mutableStateOf<Int?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Set true on tap and never reset in this function. applySpinResult receives it and must clear
    // it, or the spin button stays disabled.
    val syncing = remember { mutableStateOf(false) }
    // Runs from 0 up to 1 and back under animateKick, and drives the reel row's lift.
    val kick = remember { Animatable(0f) }

    // Keyed on Unit, so this runs once each time the screen enters composition. The fetch runs on
    // Dispatchers.IO.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { loadJackpotInfo() }?.let {
            jpPool.intValue = it.pool
            jpFailures.longValue = it.failures
        }
    }

    // Read once, so the rest of this composition sees a single result.
    val spun = result.value
    // Falls back to 10 before any spin. After a spin it shows the cost the server reported for
    // that spin, so a server-side change appears after the next spin.
    val cost = spun?.cost ?: 10

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))
        Text("幸运老虎机", color = GoldBright, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text("三连中大奖，两连小奖，三个 7 赢走奖池", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(14.dp))

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = NightSurface) {
            Column(modifier = Modifier.padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("奖池", color = TextMuted, fontSize = 10.sp)
                Text(formatPoints(jpPool.intValue), color = GoldBright, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                Text("已连续 ${jpFailures.longValue} 次未中", color = TextSecondary, style = MaterialTheme.typography.labelSmall)
            }
        }

        Spacer(Modifier.height(14.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { translationY = -24f * kick.value },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            (0 until 3).forEach { i ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(0.8f)
                        .background(NightSurfaceVariant, RoundedCornerShape(16.dp))
                        .border(2.dp, GoldBright.copy(alpha = 0.6f), RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // getOrNull keeps a short or missing symbol list from throwing. With only two
                    // symbols, the third reel shows the question mark.
                    Text(spun?.symbols?.getOrNull(i) ?: "❔", color = TextPrimary, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        if (spun != null) {
            Text(
                when {
                    spun.payout <= 0 -> "未中奖 · 花费 ${spun.cost} 积分"
                    spun.triple -> "三连！派彩 +${formatPoints(spun.payout)}"
                    else -> "派彩 +${formatPoints(spun.payout)}"
                },
                color = if (spun.payout > 0) NeonCyan else TextSecondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The jackpot banner is separate from the payout line, so both can show after the same
        // spin.
        jpHitAmount.value?.let {
            Spacer(Modifier.height(6.dp))
            Text("🎉 命中奖池 +${formatPoints(it)} 积分", color = GoldBright, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        }
        // Error text from the last spin, cleared at the start of the next tap.
        error.value?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = NeonPink, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(14.dp))
        // Order on tap: guard, mark as busy, clear the old error and jackpot banner, start the
        // roll sound, then launch the animation and the spin as two separate coroutines, so the
        // kick does not wait for the network.
        Button(
            onClick = {
                if (syncing.value) return@Button
                syncing.value = true
                error.value = null
                jpHitAmount.value = null
                sound.startRoll()
                scope.launch { animateKick(kick) }
                scope.launch {
                    // Started once and shared, so applySpinResult and awaitSpinOutcome both work
                    // from one request rather than spinning twice.
                    val spinJob = async(Dispatchers.IO) { spinSlotCatching() }
                    // This suspends with the spin under way; the sound keeps rolling until the
                    // outcome below is in.
                    applySpinResult(spinJob, result, jpPool, jpFailures, jpHitAmount, error, syncing, sound, onPointsChanged)
                    // A failed spin yields a null from getOrNull below, so no win or tick cue
                    // plays for it.
                    val outcome = awaitSpinOutcome(spinJob)
                    // The roll sound stops whether the spin paid, lost or failed.
                    sound.stopRoll()
                    // A jackpot already played its own fanfare in applySpinResult.
                    outcome.getOrNull()?.takeIf { !it.jackpot }?.let {
                        // A positive payout plays the win cue, with triple passed through; a zero
                        // payout plays only a tick.
                        if (it.payout > 0) sound.playWin(it.triple) else sound.playTick()
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = !syncing.value,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GoldBright, contentColor = Color(0xFF2B1B00),
                disabledContainerColor = NightSurfaceVariant, disabledContentColor = TextMuted),
        ) {
            // The price on the button is the one from the last spin, or the 10 fallback before the
            // first spin.
            Text("转动 · $cost 积分", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        // Follows user.points, so it changes only when the parent passes a new user after
        // onPointsChanged.
        Text("余额 ${formatPoints(user.points)}", color = TextMuted, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(24.dp))
    }
}
