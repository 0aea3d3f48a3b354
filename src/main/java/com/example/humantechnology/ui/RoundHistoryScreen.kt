/*
 * Reads every saved draw result, newest round first, and shows them as a scrolling history with
 * running totals for the signed-in player. The totals come from the same sorted list and are
 * cached under the same refreshKey, so a new key rereads the repository and recomputes all of them
 * together. With no results, the screen shows only the title and an explanatory card, then returns
 * early. Otherwise a LazyColumn stacks a header, a row of three summary stats, one card per result
 * and a footer.
 */
package com.example.humantechnology.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.humantechnology.data.BetRepository
import com.example.humantechnology.data.DrawRepository
import com.example.humantechnology.model.DrawResult
import com.example.humantechnology.model.User
import com.example.humantechnology.ui.theme.GoldBright
import com.example.humantechnology.ui.theme.NightSurface
import com.example.humantechnology.ui.theme.TextMuted
import com.example.humantechnology.ui.theme.TextPrimary
import com.example.humantechnology.ui.theme.TextSecondary

/**
 * 展示已保存的开奖记录，按开奖时间倒序排列。
 * refreshKey 变化时重新读取记录并重新计算累计投入与中奖。
 */
@Composable
fun RoundHistoryScreen(
    user: User,
    betRepository: BetRepository,
    drawRepository: DrawRepository,
    refreshKey: Int
) {
    // loadAll runs only when refreshKey changes, not on every recomposition. sortedByDescending is
    // stable, so rounds with the same roundTime keep the order that loadAll gave them.
    val results = remember(refreshKey) {
        drawRepository.loadAll().sortedByDescending { it.roundTime }
    }

    // This is keyed on refreshKey like results, so the sum matches the list that is currently
    // shown. For example, two results paying 300 and 0 give a total share of 300.
    val myTotalShare = remember(refreshKey) {
        results.sumOf { it.myPayout }
    }
    val myTotalStake = remember(refreshKey) {
        results.sumOf { it.myStake }
    }

    // The empty branch repeats the list header's title, so the screen keeps its heading when there
    // is nothing to list.
    if (results.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "开奖记录",
                color = GoldBright,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold
            )
            Spacer(modifier = Modifier.height(24.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = NightSurface
            ) {
                Text(
                    text = "开奖记录将在每次封盘开奖后，由服务端统一生成并同步到这里。",
                    color = TextSecondary,
                    modifier = Modifier.padding(18.dp),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
        // Returning here keeps the LazyColumn, and the summary row whose totals would all be zero,
        // off the empty screen.
        return
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header is a list item, so it scrolls away with the rounds instead of staying fixed
        // at the top.
        item {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "开奖记录",
                color = GoldBright,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "共 ${results.size} 期 · 开奖结果由服务端统一生成",
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Each of the three stats gets weight 1f, which splits the row into equal columns.
        item {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = NightSurface
            ) {
                Row(
                    modifier = Modifier.padding(vertical = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    HistoryStat(
                        label = "我的累计投入",
                        value = formatPoints(myTotalStake),
                        modifier = Modifier.weight(1f)
                    )
                    HistoryStat(
                        label = "我的累计中奖",
                        value = formatPoints(myTotalShare),
                        modifier = Modifier.weight(1f),
                        highlight = true
                    )
                    // For example, a stake of 200 and a share of 150 give a net of -50, which gets
                    // no plus prefix and no highlight. A net of exactly zero still gets the plus.
                    val net = myTotalShare - myTotalStake
                    val netPrefix = if (net >= 0) "+" else ""
                    // Only a strictly positive net is highlighted, so a break-even result stays in
                    // TextPrimary.
                    HistoryStat(
                        label = "净收益",
                        value = "$netPrefix${formatPoints(net)}",
                        modifier = Modifier.weight(1f),
                        highlight = net > 0
                    )
                }
            }
        }

        // No key: two results may share a roundTime, and LazyColumn keys must be unique.
        items(results) { result ->
            DrawResultItem(
                result = result,
                currentUser = user
            )
        }

        item {
            AppFooter()
        }
    }
}

/**
 * Shows a small muted label above a large bold value in a centred column. Callers pass weight
 * modifiers so that several stats share one row, and highlight switches the value's colour from
 * TextPrimary to GoldBright.
 */
@Composable
private fun HistoryStat(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    highlight: Boolean = false
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = label, color = TextMuted, fontSize = 10.sp)
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = value,
            color = if (highlight) GoldBright else TextPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

/** One settled round of the history list, with this player's stake and share. */
@Composable
fun DrawResultItem(result: DrawResult, currentUser: User) {
    // The stake passed on is taken from the result itself, and only the player's id is forwarded,
    // not the whole User.
    RoundDetailCard(result, currentUser.id, result.myStake)
}

/** Closes the history list: how far back it reaches, then the bottom space. */
@Composable
fun LazyItemScope.AppFooter() {
    // fillMaxWidth is needed so that TextAlign.Center centres the text across the whole list width
    // rather than within the text's own width.
    Text(
        text = "— 仅显示最近 30 期 —",
        color = TextMuted,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center
    )
    // The enclosing LazyItemScope is passed as the argument, which is why AppFooter is declared as
    // an extension on that scope and can only be called inside a lazy list item.
    ComposableSingletonsRoundHistoryScreen.bottomSpacer(this)
}
