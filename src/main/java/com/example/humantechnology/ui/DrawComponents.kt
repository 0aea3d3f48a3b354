/*
 * Draws the Compose cards for timed draws: a countdown to a given round, the daily slot timetable,
 * numbered sector badges and a full report for one finished round. CountdownCard and ScheduleRow
 * take the current time as a parameter and hold no state of their own, so they change only when
 * the caller recomposes them with a new now. CountdownCard hands its own now down to ScheduleRow,
 * so the countdown and the highlighted slot follow the same clock. RoundDetailCard reads every
 * figure from one DrawResult, lays out the three totals through the private DetailStat, and
 * derives the personal lines from the player id and stake it is given.
 */
package com.example.humantechnology.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.humantechnology.data.DrawEngine
import com.example.humantechnology.model.DrawResult
import com.example.humantechnology.model.SectorPool
import com.example.humantechnology.ui.theme.GoldBright
import com.example.humantechnology.ui.theme.NeonCyan
import com.example.humantechnology.ui.theme.NeonPink
import com.example.humantechnology.ui.theme.NightSurface
import com.example.humantechnology.ui.theme.NightSurfaceVariant
import com.example.humantechnology.ui.theme.TextMuted
import com.example.humantechnology.ui.theme.TextPrimary
import com.example.humantechnology.ui.theme.TextSecondary

/**
 * ⏲️ 倒计时卡片 —— 距本场开奖的剩余时间 + 每日开奖时刻表。
 */
@Composable
fun CountdownCard(roundTime: Long, now: Long, modifier: Modifier = Modifier) {
    // The difference is not clamped here. Once now passes roundTime it turns negative and goes
    // straight to formatCountdown, so how an overdue round reads depends on that formatter.
    val remain = roundTime - now
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = NightSurface,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "距 ${formatRoundStamp(roundTime)} 开奖",
                    color = TextSecondary,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The weighted spacer takes up the leftover width, which pushes the status pill to
                // the right edge. The pill text is fixed and does not depend on remain.
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .background(NeonCyan.copy(alpha = 0.16f), RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) {
                    Text("投注中", color = NeonCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = formatCountdown(remain),
                color = GoldBright,
                fontSize = 40.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(10.dp))
            // Passing the same now, not a fresh clock read, keeps the highlighted next slot
            // consistent with the countdown shown above it.
            ScheduleRow(now = now)
        }
    }
}

/** 📅 定时开奖时刻表，并标出"下一场"。 */
@Composable
fun ScheduleRow(now: Long, modifier: Modifier = Modifier) {
    // The next boundary is computed once, before the loop. Each cell then only compares labels
    // against it, instead of asking DrawEngine again for every slot hour.
    val nextBoundary = DrawEngine.nextSlot(now)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (h in DrawEngine.SLOT_HOURS) {
            // Hours are zero-padded into a fixed label, so h = 8 becomes "08:00" and h = 20
            // becomes "20:00".
            val lbl = "%02d:00".format(h)
            // The match is plain string equality. A cell is highlighted only if
            // DrawEngine.slotLabel produces exactly this "%02d:00" text; any other format for the
            // boundary leaves every cell unhighlighted. If SLOT_HOURS held the same hour twice,
            // both cells would be marked.
            val isNext = DrawEngine.slotLabel(nextBoundary) == lbl
            // Every cell gets weight 1f, so the slots split the row width evenly whatever their
            // count. The highlighted cell changes both its fill and its border; the others get a
            // transparent border so all cells keep the same size.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        if (isNext) GoldBright.copy(alpha = 0.18f)
                        else NightSurfaceVariant,
                        RoundedCornerShape(12.dp),
                    )
                    .border(
                        1.dp,
                        if (isNext) GoldBright.copy(alpha = 0.7f) else Color.Transparent,
                        RoundedCornerShape(12.dp),
                    )
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = lbl,
                        color = if (isNext) GoldBright else TextSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = if (isNext) "下一场" else "每日开奖",
                        color = if (isNext) TextPrimary else TextMuted,
                        fontSize = 9.sp,
                    )
                }
            }
        }
    }
}

/** 扇区编号角标，颜色取自该扇区的颜色。 */
@Composable
fun SectorBadge(
    sectorIndex: Int,
    modifier: Modifier = Modifier,
    size: Int = 44,
) {
    // The same colour is used at two strengths: 22% alpha for the circle fill and full strength
    // for the 2dp ring.
    val color = SectorPool.colorOf(sectorIndex)
    Box(
        modifier = modifier
            .size(size.dp)
            .background(color.copy(alpha = 0.22f), CircleShape)
            .border(2.dp, color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The index is shown one-based, so sector 0 reads "1". The font scales with the badge: the
        // default size 44 gives 44 / 2.4 ≈ 18.3sp, and a size of 24 gives 10sp.
        Text(
            text = (sectorIndex + 1).toString(),
            color = Color.White,
            fontSize = (size / 2.4f).sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/**
 * 🎤 一场开奖的完整战报卡片。
 *  - 头部：开奖时间戳 + 中奖扇区徽章
 *  - 中段：总投注 / 奖池 90% / 平台 10% 三栏数字
 *  - 底部：中奖玩家名单，"我"在名单里时名字高亮
 *
 * @param myPlayerId 用于高亮"我"
 * @param myStake 我这场的投注，大于 0 时显示个人结算摘要
 */
@Composable
fun RoundDetailCard(
    result: DrawResult,
    myPlayerId: String?,
    myStake: Int = 0,
    modifier: Modifier = Modifier,
    showHeader: Boolean = true,
) {
    // Falls back to 0 when there is no player id. The summary block at the bottom uses this value
    // only to choose between its win and no-win wording, so a share of 0 counts as "not won".
    val myShare = myPlayerId?.let { result.shareOf(it) } ?: 0

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = NightSurface,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With showHeader false, the timestamp, the participant and bet counts, the winning
            // badge and the 12dp gap beneath them are all dropped. The card then starts directly
            // at the totals row.
            if (showHeader) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 开奖时间 + 参与人数
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = formatRoundStamp(result.roundTime) + " 开奖",
                            color = TextPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = "共 ${result.participantCount} 人参与 · ${result.betCount} 注",
                            color = TextMuted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // The badge uses its default size of 44, and its colour comes from the winning
                    // sector itself.
                    SectorBadge(sectorIndex = result.winningSector)
                }
                Spacer(Modifier.height(12.dp))
            }

            // === 数字三元组 ===
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(NightSurfaceVariant.copy(alpha = 0.6f), RoundedCornerShape(14.dp))
                    .padding(vertical = 12.dp),
            ) {
                // The three stats share the row width equally through weight 1f. Only the
                // prize-pool stat is highlighted.
                DetailStat(
                    label = "总投注",
                    value = formatPoints(result.totalStake),
                    unit = "积分",
                    modifier = Modifier.weight(1f),
                )
                // The "90%" in this label and the "10%" in the next stat's unit are fixed text.
                // The numbers come from result.prizePool and result.platformCut as given and are
                // not computed here.
                DetailStat(
                    label = "奖池 90%",
                    value = formatPoints(result.prizePool),
                    unit = "积分",
                    modifier = Modifier.weight(1f),
                    highlight = true,
                )
                DetailStat(
                    label = "平台抽成",
                    value = formatPoints(result.platformCut),
                    unit = "积分（10%）",
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(12.dp))

            // === 中奖扇区 ===
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "中奖扇区",
                    color = TextSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = SectorPool.displayName(result.winningSector),
                    color = GoldBright,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Spacer(Modifier.weight(1f))
                // When winners is empty, this line switches both its wording and its colour. The
                // same emptiness check, repeated further down, decides whether the list or the "no
                // winner" note is shown.
                Text(
                    text = if (result.winners.isEmpty()) "本期无人猜中" else "${result.winners.size} 人中奖",
                    color = if (result.winners.isEmpty()) TextMuted else NeonCyan,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            Spacer(Modifier.height(8.dp))
            HorizontalDivider(thickness = 1.dp, color = NightSurfaceVariant)
            Spacer(Modifier.height(8.dp))

            // === 中奖名单 ===
            Text(
                text = "中奖名单",
                color = TextSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(6.dp))
            // With no winners, one explanatory line replaces the list. It tells the reader that
            // the 90% pool was not paid out this round.
            if (result.winners.isEmpty()) {
                Text(
                    text = "没有人押中中奖扇区，本期 90% 奖池未发放。",
                    color = TextMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Winners are shown in list order, one row each. A row counts as "me" only when
                // myPlayerId is not null and equals the winner's playerId; a "me" row gets the （我）
                // suffix, gold text and extra-bold weight.
                result.winners.forEach { w ->
                    val isMe = myPlayerId != null && w.playerId == myPlayerId
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .background(
                                    brush = Brush.linearGradient(listOf(GoldBright, NeonPink)),
                                    shape = CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The avatar shows the first character of the name. An empty name
                            // leaves the gradient circle without text.
                            Text(
                                text = w.playerName.take(1),
                                color = Color(0xFF2B1B00),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = w.playerName + if (isMe) "（我）" else "",
                            color = if (isMe) GoldBright else TextPrimary,
                            fontSize = 14.sp,
                            fontWeight = if (isMe) FontWeight.ExtraBold else FontWeight.Medium,
                        )
                        // Virtual winners get a small muted tag after their name. Their share is
                        // still shown like anyone else's.
                        if (w.isVirtual) {
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = "虚拟",
                                color = TextMuted,
                                fontSize = 9.sp,
                            )
                        }
                        Spacer(Modifier.weight(1f))
                        // hitStake is the winner's stake on the winning sector and is shown as a
                        // raw number. The share to its right goes through formatPoints and gets a
                        // leading "+".
                        Text(
                            text = "押中 ${w.hitStake}",
                            color = TextMuted,
                            fontSize = 10.sp,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "+${formatPoints(w.share)}",
                            color = NeonCyan,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
            }

            // === 我的结算摘要 ===
            if (myPlayerId != null && myStake > 0) {
                // The summary appears only when there is a player id and a positive stake. For
                // example, a stake of 100 with a share of 0 reads "投入 100 积分，本期未中奖", while a share
                // of 180 reads "中奖分得 180 积分" in gold.
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(GoldBright.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Text(
                        text = if (myShare > 0)
                            "我的战绩：投入 $myStake 积分，中奖分得 $myShare 积分"
                        else
                            "我的战绩：投入 $myStake 积分，本期未中奖",
                        color = if (myShare > 0) GoldBright else TextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Stacks a label, a value and a unit, centred in one column. The caller's modifier carries the
 * weight that sets its width. highlight changes only the value's colour, from TextPrimary to
 * GoldBright.
 */
@Composable
private fun DetailStat(
    label: String,
    value: String,
    unit: String,
    modifier: Modifier = Modifier,
    highlight: Boolean = false,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = label, color = TextMuted, fontSize = 10.sp)
        Spacer(Modifier.height(3.dp))
        Text(
            text = value,
            color = if (highlight) GoldBright else TextPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(text = unit, color = TextMuted, fontSize = 9.sp)
    }
}
