/*
 * Renders the betting screen for the currently open draw round, where the user picks a wheel
 * sector and a stake and places bets. The open round is derived from `now`, and the round's bets
 * are reloaded from BetRepository whenever the round or `refreshKey` changes, after
 * DrawEngine.ensureVirtualBets runs. The user's own bets, remaining allowance and button state are
 * all computed from that loaded list on each recomposition. Placing a bet runs placeBet in a
 * coroutine, handing it the MutableState holders for sector, stake, busy flag and bet list so it
 * can update the screen, plus onUserChanged to push back the changed user.
 */
package com.example.humantechnology.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.humantechnology.data.BetRepository
import com.example.humantechnology.data.DrawEngine
import com.example.humantechnology.data.DrawRepository
import com.example.humantechnology.data.UserRepository
import com.example.humantechnology.model.Bet
import com.example.humantechnology.model.SectorPool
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
import kotlinx.coroutines.launch

/**
 * Fixed stake choices offered as chips; index 1 (20) is the default stake below.
 */
private val stakeOptions = listOf(10, 20, 50, 100, 200)

@Composable
fun BetScreen(
    user: User,
    userRepository: UserRepository,
    betRepository: BetRepository,
    drawRepository: DrawRepository,
    now: Long,
    refreshKey: Int,
    onUserChanged: (User) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as the MutableState object, not only delegated, because placeBet receives it and can
    // clear the busy flag after the coroutine finishes.
    val bettingState = remember { mutableStateOf(false) }
    var betting by bettingState

    // Recomputed whenever `now` changes, so the screen moves to a new round as soon as DrawEngine
    // reports a different open round for the current time.
    val openRound = remember(now) { DrawEngine.openRound(drawRepository, now) }
    // Keyed on round and refreshKey, so a new round or a refresh starts from an empty list until
    // the LaunchedEffect below reloads it.
    val roundBetsState = remember(openRound, refreshKey) { mutableStateOf<List<Bet>>(emptyList()) }
    var roundBets by roundBetsState

    val selectedSectorState = remember { mutableIntStateOf(0) }
    var selectedSector by selectedSectorState
    val stakeState = remember { mutableIntStateOf(stakeOptions[1]) } // 默认 20 积分
    var stake by stakeState

    // Replaces the whole list with a fresh repository read, which triggers recomposition of every
    // value derived from roundBets.
    fun reload() {
        roundBets = betRepository.loadForRound(openRound)
    }

    // Restarts on the same keys as roundBetsState; ensureVirtualBets runs before reload so the
    // loaded list already includes anything it adds for this round.
    LaunchedEffect(openRound, refreshKey) {
        DrawEngine.ensureVirtualBets(openRound, betRepository)
        reload()
    }

    // Only this user's bets count toward the per-round limit and the list at the bottom; other
    // players' bets in roundBets are ignored here.
    val myBets = roundBets.filter { it.playerId == user.id }
    val usedBets = myBets.size
    // Clamped so it never goes negative: with 3 bets used the result is MAX_BETS_PER_USER minus 3,
    // and once used reaches or passes the limit it is 0, which disables the button and turns the
    // counter pink.
    val remainBets = (DrawEngine.MAX_BETS_PER_USER - usedBets).coerceAtLeast(0)

    // The pool and player count come from RemoteStore.snapshot, not from roundBets.
    // They are not limited to this user's bets loaded here.
    val snap = RemoteStore.snapshot
    val prizePool = snap.prizePool
    val players = snap.participants

    // Drives the button's enabled state; onClick repeats the limit and balance checks so a stale
    // tap still shows a reason instead of betting.
    val canBet = remainBets > 0 && stake > 0 && user.points >= stake

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))
        Text("竞猜奖池", color = GoldBright, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text("押中开奖扇区者，平分本期奖池的 90%", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(14.dp))

        CountdownCard(openRound, now)

        Spacer(Modifier.height(14.dp))

        // The square aspect ratio keeps the wheel and the radial glow behind it circular at any
        // screen width.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
            Box(modifier = Modifier.fillMaxSize().padding(14.dp).background(
                Brush.radialGradient(listOf(GoldBright.copy(alpha = 0.16f), NeonPink.copy(alpha = 0.06f), Color.Transparent)), CircleShape),
            )
            // Tapping a sector stores its zero-based index; the centre label adds 1, so index 0
            // shows as 1 and the last of SectorPool.items shows as its count.
            SectorWheel(
                sectors = SectorPool.items,
                0f,
                modifier = Modifier.fillMaxSize().padding(8.dp),
                selectedSector = selectedSector,
                onSelect = { selectedSector = it },
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("已选", color = TextMuted, fontSize = 10.sp)
                    Text("${selectedSector + 1} 号", color = GoldBright, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        Text("点击转盘上的扇区即可选中", color = TextMuted, style = MaterialTheme.typography.labelSmall)

        Spacer(Modifier.height(14.dp))

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = NightSurface) {
            Row(modifier = Modifier.padding(vertical = 12.dp)) {
                MiniStat("本期奖池(90%)", formatPoints(prizePool), Modifier.weight(1f))
                MiniStat("参与人数", players.toString(), Modifier.weight(1f))
                // Used and total bets for this round, from the user's own bets only.
                MiniStat("我的注数", "$usedBets/5", Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(14.dp))

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = NightSurface) {
            Column(modifier = Modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("投注积分", color = TextSecondary, style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.weight(1f))
                    Text("余额 ${formatPoints(user.points)}", color = TextMuted, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One equal-width chip per option; the chip equal to the current stake gets
                    // the gold fill and border, and tapping a chip only changes the stake, not the
                    // sector.
                    stakeOptions.forEach { opt ->
                        val selected = opt == stake
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .background(if (selected) GoldBright.copy(alpha = 0.2f) else NightSurfaceVariant, RoundedCornerShape(12.dp))
                                .border(1.dp, if (selected) GoldBright else Color.Transparent, RoundedCornerShape(12.dp))
                                .clickable { stake = opt }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(opt.toString(), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                color = if (selected) GoldBright else TextSecondary)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the clamped remaining count, pink at 0 and cyan otherwise, next to a
                    // summary of the pending sector and stake.
                    Text("本期剩余 $remainBets 注",
                        color = if (remainBets == 0) NeonPink else NeonCyan,
                        style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.weight(1f))
                    Text("押 ${SectorPool.displayName(selectedSector)} · $stake 积分",
                        color = TextPrimary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // Checks run in order: round limit reached, then stake above balance, each with a toast,
        // then the busy flag. Setting `betting` before launching makes further taps return early
        // until placeBet resets the flag.
        Button(
            onClick = {
                if (remainBets == 0) {
                    Toast.makeText(ctx, "本期 5 注已投满，等下期开奖后再来", Toast.LENGTH_SHORT).show(); return@Button
                }
                if (stake > user.points) {
                    Toast.makeText(ctx, "积分不足，当前余额 ${user.points}", Toast.LENGTH_SHORT).show(); return@Button
                }
                if (betting) return@Button
                betting = true
                scope.launch {
                    // Passes the state holders themselves, not their current values, so placeBet
                    // can read and write sector, stake, busy flag and the round's bet list.
                    placeBet(betRepository, openRound, user, ctx, userRepository, selectedSectorState, stakeState,
                        bettingState, onUserChanged, roundBetsState)
                }
            },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = canBet,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GoldBright, contentColor = Color(0xFF2B1B00),
                disabledContainerColor = NightSurfaceVariant, disabledContentColor = TextMuted),
        ) {
            // The label follows the same priority as the click checks: limit reached wins over
            // insufficient points, and otherwise it summarises the stake and chosen sector.
            Text(
                when {
                    remainBets == 0 -> "本期已投满 5 注"
                    user.points < stake -> "积分不足"
                    else -> "捐赠 $stake 积分 · 押 ${SectorPool.displayName(selectedSector)}"
                },
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }

        Spacer(Modifier.height(16.dp))

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = NightSurface) {
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                // Counts come from myBets, the same list used for usedBets above, so this header
                // matches the stat row.
                Text("我的本期投注（${myBets.size}/5）", color = TextSecondary, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                // Empty state shown when the user has no bets in the open round yet.
                if (myBets.isEmpty()) {
                    Text("还没有下注，选个扇区试试运气", color = TextMuted, style = MaterialTheme.typography.bodySmall)
                } else {
                    // A divider goes above each row except the first, so dividers only appear
                    // between bets.
                    myBets.forEachIndexed { idx, b ->
                        if (idx > 0) HorizontalDivider(thickness = 1.dp, color = NightSurfaceVariant)
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            SectorBadge(b.sectorIndex, size = 30)
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(SectorPool.displayName(b.sectorIndex), color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                // Time of the bet, formatted from the bet's createdAt value.
                                Text("投注时间 ${formatClock(b.createdAt)}", color = TextMuted, fontSize = 10.sp)
                            }
                            // The stake is shown with a minus sign as points spent on that bet.
                            Text("-${formatPoints(b.stake)}", color = NeonPink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // Rule text: the pool is 90% of all stakes, 10% is the platform cut, and winners on the
        // drawn sector split the pool. With 1000 points staked the pool shown would be 900.
        Text(
            "规则：本期奖池 = 所有玩家投注积分总和 × 90%，其中 10% 为平台抽成；" +
                "开奖后押中中奖扇区的玩家平分奖池，未押中不返还积分。",
            color = TextMuted, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Small centred label-over-value stat used in the summary row; the caller's modifier, usually a
 * weight, decides its width.
 */
@Composable
internal fun MiniStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = TextMuted, fontSize = 10.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = GoldBright, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
    }
}
