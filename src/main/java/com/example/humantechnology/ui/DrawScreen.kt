/*
 * Renders the draw hall. It reads the latest recorded draw from the draw repository and spins a
 * sector wheel to that draw's winning sector. It also shows a countdown to the currently open
 * round, the round's details with the user's stake, and the daily schedule. The latest draw is
 * re-read only when refreshKey changes, while the open round is recomputed from now on every
 * recomposition. One Animatable holds the wheel angle, and an effect keyed on the round time and a
 * local replay counter drives it, so either a new round or a replay press restarts the spin.
 */
package com.example.humantechnology.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.humantechnology.data.BetRepository
import com.example.humantechnology.data.DrawEngine
import com.example.humantechnology.data.DrawRepository
import com.example.humantechnology.model.SectorPool
import com.example.humantechnology.model.User
import com.example.humantechnology.ui.theme.GoldBright
import com.example.humantechnology.ui.theme.NeonCyan
import com.example.humantechnology.ui.theme.NightSurface
import com.example.humantechnology.ui.theme.TextMuted
import com.example.humantechnology.ui.theme.TextPrimary
import com.example.humantechnology.ui.theme.TextSecondary

@Composable
fun DrawScreen(
    user: User,
    betRepository: BetRepository,
    drawRepository: DrawRepository,
    now: Long,
    refreshKey: Int,
) {
    // Re-queried only when the caller changes refreshKey; a null result means no round has been
    // drawn yet and selects the placeholder branch below.
    val latest = remember(refreshKey) { drawRepository.latest() }
    // Wheel angle in degrees, kept across recompositions so SectorWheel reads the animated value
    // on each frame.
    val rotation = remember { Animatable(0f) }
    // Incremented by the replay button and read only as an effect key, so the same round can be
    // spun again.
    var replayKey by remember { mutableIntStateOf(0) }

    // Whenever the round time or replayKey changes, Compose cancels any running spin and starts
    // this block again; with no draw it returns without animating.
    LaunchedEffect(latest?.roundTime, replayKey) {
        val r = latest ?: return@LaunchedEffect
        // The target is computed from a start of 0f, so the angle is reset first: otherwise a
        // replay would animate from the already reached target to that same target and the wheel
        // would not move.
        rotation.snapTo(0f)
        rotation.animateTo(
            wheelTargetAngle(0f, r.winningSector, SectorPool.count),
            tween(3200, easing = WheelSpinEasing),
        )
    }

    // Falls back to 0 when there is no latest round or it carries no stake, so RoundDetailCard
    // always receives a number.
    val myStake = remember(latest?.roundTime, latest?.myStake, refreshKey) {
        latest?.myStake ?: 0
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))
        Text(
            "开奖大厅",
            color = GoldBright,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "每天 12:00 / 18:00 / 21:00 自动开奖",
            color = TextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(14.dp))

        // Not remembered, so the open round follows each new now value the caller passes in.
        val currentOpen = DrawEngine.openRound(drawRepository, now)
        // The countdown sits above both branches below, so it shows whether or not any round has
        // been drawn.
        CountdownCard(currentOpen, now)
        Spacer(Modifier.height(16.dp))

        // With no drawn round, a placeholder replaces the wheel and the detail card, while the
        // countdown and schedule still show.
        if (latest == null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = NightSurface,
            ) {
                Column(
                    modifier = Modifier.padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("⏳", fontSize = 36.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "首次下注后将触发一次动画抽奖，并在大厅公示快照",
                        color = TextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } else {
            Text(
                "第 ${formatRoundStamp(latest.roundTime)} 期开奖",
                color = TextPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            // aspectRatio(1f) makes the box square at full width so the circular backdrop and the
            // wheel stay round; the backdrop is declared first, so it is drawn beneath the wheel.
            Box(Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(12.dp)
                        .background(
                            Brush.radialGradient(
                                listOf(
                                    NeonCyan.copy(alpha = 0.14f),
                                    GoldBright.copy(alpha = 0.05f),
                                    Color.Transparent,
                                ),
                            ),
                            CircleShape,
                        ),
                )
                SectorWheel(
                    sectors = SectorPool.items,
                    rotationDegrees = rotation.value,
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    winningSector = latest.winningSector,
                    centerContent = {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("中奖", color = TextMuted, fontSize = 10.sp)
                            // The label adds one to the stored sector index, so an index of 0
                            // reads as sector 1.
                            Text(
                                "${latest.winningSector + 1} 区",
                                color = GoldBright,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    },
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "中奖扇区 ${SectorPool.displayName(latest.winningSector)}",
                    color = NeonCyan,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Takes the leftover row width, pushing the replay button to the trailing edge.
                Spacer(Modifier.weight(1f))
                // Only increments replayKey; the effect above then snaps the wheel back to zero
                // and spins it again for the same round.
                OutlinedButton(
                    onClick = { replayKey++ },
                    shape = RoundedCornerShape(50),
                ) { Text("重播动画") }
            }
            Spacer(Modifier.height(12.dp))
            // Receives the round, the user's id and the stake resolved above.
            RoundDetailCard(latest, user.id, myStake)
        }

        Spacer(Modifier.height(16.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = NightSurface,
        ) {
            Column(Modifier.padding(14.dp)) {
                Text("开奖时间表", color = TextSecondary, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                // Gets the same now value as the countdown, so both reflect one moment.
                ScheduleRow(now)
                Spacer(Modifier.height(8.dp))
                Text(
                    "离开 App 也会由后台闹钟准时结算，下次打开即可查看结果。",
                    color = TextMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
