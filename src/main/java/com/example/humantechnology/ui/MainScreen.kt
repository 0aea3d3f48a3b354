/*
 * Builds the signed-in shell of the app: AppRoot picks between the login screen and the main
 * screen based on a session-derived user, and MainScreen hosts five tabs under a shared top bar
 * and bottom bar. MainScreen keeps its own copy of the user plus a refreshKey counter; tab
 * callbacks replace the user or bump the counter, and screens that take refreshKey re-read their
 * data when it changes. A launched loop schedules the draw alarm, refreshes the user, then every
 * 15 seconds re-polls the user and draw repository and may show a toast for a new round. The top
 * bar shows points and this round's bet count.
 */
package com.example.humantechnology.ui

import android.widget.Toast
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.humantechnology.alarm.DrawAlarmScheduler
import com.example.humantechnology.data.BetRepository
import com.example.humantechnology.data.DrawEngine
import com.example.humantechnology.data.DrawRepository
import com.example.humantechnology.data.SessionManager
import com.example.humantechnology.data.SpinHistoryRepository
import com.example.humantechnology.data.UserRepository
import com.example.humantechnology.model.SectorPool
import com.example.humantechnology.model.User
import com.example.humantechnology.ui.theme.GoldBright
import com.example.humantechnology.ui.theme.NeonPink
import com.example.humantechnology.ui.theme.NightBase
import com.example.humantechnology.ui.theme.NightSurface
import com.example.humantechnology.ui.theme.NightSurfaceVariant
import com.example.humantechnology.ui.theme.TextMuted
import com.example.humantechnology.ui.theme.TextPrimary
import com.example.humantechnology.ui.theme.TextSecondary
import kotlinx.coroutines.delay

/**
 * Pause between background poll passes in MainScreen's loop; the first poll runs this long after
 * the initial refresh.
 */
private const val POLL_INTERVAL_MS = 15_000L

/**
 * Order matters: BottomTabBar reports the list index, and MainScreen's when branches map index 0
 * to 4 onto screens in this same order, so reordering here requires reordering there.
 */
private val tabs = listOf(
    TabItem("下注",   "🎲"),
    TabItem("老虎机", "🎰"),
    TabItem("开奖",   "🏁"),
    TabItem("记录",   "🕘"),
    TabItem("我的",   "👤")
)

/**
 * Top-level switch: a null user shows AuthScreen, otherwise MainScreen; both callbacks change
 * currentUser, which recomposes into the other branch.
 */
@Composable
fun AppRoot(
    sessionManager: SessionManager,
    userRepository: UserRepository,
    historyRepository: SpinHistoryRepository,
    betRepository: BetRepository,
    drawRepository: DrawRepository
) {
    // Plain remember, not rememberSaveable, so after recreation the user is read again from
    // sessionManager rather than restored.
    var currentUser by remember { mutableStateOf(sessionManager.currentUser(userRepository)) }

    if (currentUser == null) {
        // Order on login: persist the session, hand orphan history records to this user id, and
        // only then set currentUser, which swaps in MainScreen.
        AuthScreen(userRepository) { logged ->
            sessionManager.login(logged.id)
            historyRepository.claimOrphans(logged.id)
            currentUser = logged
        }
    } else {
        MainScreen(
            user = currentUser!!,
            userRepository = userRepository,
            betRepository = betRepository,
            drawRepository = drawRepository
        ) {
            // Clearing the session before nulling currentUser means a later recreation also reads
            // no user and stays on AuthScreen.
            sessionManager.logout()
            currentUser = null
        }
    }
}

/**
 * Owns the per-user UI state for the tabs; the child screens report a new user or points through
 * callbacks, and this copy is never pushed back up to AppRoot.
 */
@Composable
fun MainScreen(
    user: User,
    userRepository: UserRepository,
    betRepository: BetRepository,
    drawRepository: DrawRepository,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // 全局时钟，各选项卡共用
    val now = rememberClock()

    // Keyed on user.id, so the copy resets when a different user is passed but survives updates
    // made here by tabs.
    var currentUser by remember(user.id) { mutableStateOf(user) }
    // 统一计数，递增后让各选项卡一起刷新
    var refreshKey by remember { mutableIntStateOf(0) }
    // Saved across recreation; a new user id resets it to the first tab.
    var selectedTab by rememberSaveable(user.id) { mutableIntStateOf(0) }

    // Keyed on Unit, so it starts once when MainScreen enters composition and is cancelled when
    // logout removes MainScreen, which ends the endless loop.
    LaunchedEffect(Unit) {
        // 挂开奖闹钟；失败时吞掉异常
        runCatching { DrawAlarmScheduler.schedule(context) }
        // 进主页先刷新一次用户数据
        runCatching { userRepository.refreshAsync() }.getOrNull()?.let { currentUser = it }
        // First bump makes myOpenBets and the refreshKey-driven tabs reload after the initial user
        // refresh.
        refreshKey++
        // 后台轮询：每 15 秒刷新一次，发现新开奖就弹一条提示
        var lastSeenRound = 0L
        while (true) {
            // delay sits outside the try, so a cancellation thrown while waiting leaves the loop
            // instead of being caught below.
            delay(POLL_INTERVAL_MS)
            try {
                lastSeenRound = drawRepository.latest()?.roundTime ?: 0L
                // A null refresh result keeps the current user as it is.
                userRepository.refreshAsync()?.let { currentUser = it }
                refreshKey++
                val latest = drawRepository.latest()
                if (latest != null && lastSeenRound > 0L && latest.roundTime > lastSeenRound) {
                    Toast.makeText(
                        context,
                        "第 ${formatRoundStamp(latest.roundTime)} 期已开奖：${SectorPool.displayName(latest.winningSector)}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (_: Exception) {
                // 单轮失败不影响下一轮
            }
        }
    }

    // Recomputed on every recomposition from the shared clock, so the round changes as now moves
    // past a round boundary.
    val openRound = DrawEngine.openRound(drawRepository, now) // 当前期号，用于统计顶部条的"本期已投"
    // Recounted when refreshKey, the round or the points change; placing a bet that changes points
    // therefore updates the top bar even without a refreshKey bump.
    val myOpenBets = remember(refreshKey, openRound, currentUser.points) {
        betRepository.countForUserRound(currentUser.id, openRound)
    }

    Scaffold(
        topBar = { UserTopBar(currentUser, myOpenBets) },
        bottomBar = {
            BottomTabBar(selectedIndex = selectedTab) { selectedTab = it }
        },
        containerColor = NightBase
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Indices come from BottomTabBar; else covers index 4.
            when (selectedTab) {
                0 -> BetScreen(currentUser, userRepository, betRepository, drawRepository, now, refreshKey) {
                    currentUser = it
                }
                // This tab reports only a new point total, so the other user fields are copied
                // over and refreshKey is bumped for the other views.
                1 -> SlotMachineScreen(currentUser) {
                    currentUser = currentUser.copy(points = it)
                    refreshKey++
                }
                2 -> DrawScreen(currentUser, betRepository, drawRepository, now, refreshKey)
                3 -> RoundHistoryScreen(currentUser, betRepository, drawRepository, refreshKey)
                else -> ProfileScreen(currentUser, userRepository, {
                    currentUser = it
                    refreshKey++
                }, onLogout)
            }
        }
    }
}

// ---------- 顶部用户条 ----------

@Composable
private fun UserTopBar(user: User, myOpenBets: Int) {
    Surface(color = Color(0xFF15112B)) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 头像
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .background(
                            brush = Brush.linearGradient(listOf(GoldBright, NeonPink)),
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // An empty nickname gives an empty avatar label.
                    val initial = user.nickname.take(1).uppercase()
                    Text(
                        initial,
                        color = Color(0xFF2B1B00),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }

                Spacer(Modifier.width(10.dp))

                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        user.nickname,
                        color = TextPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // The denominator 5 is fixed text here, not read from data.
                    Text(
                        "本期已投 $myOpenBets/5 · 累计中奖 ${formatPoints(user.totalEarned)}",
                        color = TextMuted,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // 积分胶囊
                PointsBadge(points = user.points)
            }

            HorizontalDivider(color = NightSurfaceVariant, thickness = 1.dp)
        }
    }
}

/**
 * Animates the displayed number from the previous total to the new one over 650 ms; the first
 * composition shows the value directly.
 */
@Composable
private fun PointsBadge(points: Int) {
    val animated by animateIntAsState(
        targetValue = points,
        animationSpec = tween(650),
        label = "points"
    )
    // RoundedCornerShape(50) is 50 percent corners, giving a pill; the border uses the same shape
    // so the outlines match.
    Row(
        modifier = Modifier
            .background(
                brush = Brush.linearGradient(
                    listOf(GoldBright.copy(alpha = 0.22f), NeonPink.copy(alpha = 0.16f))
                ),
                shape = RoundedCornerShape(50)
            )
            .border(1.dp, GoldBright.copy(alpha = 0.45f), RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("🪙", fontSize = 12.sp)
        Spacer(Modifier.width(4.dp))
        Text(
            formatPoints(animated),
            color = GoldBright,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Spacer(Modifier.width(2.dp))
        Text("积分", color = TextMuted, fontSize = 10.sp)
    }
}

// ---------- 底部选项卡栏 ----------

@Composable
private fun BottomTabBar(selectedIndex: Int, onSelect: (Int) -> Unit) {
    // navigationBarsPadding is on the Surface modifier, so the bar colour stops above the
    // navigation bar, whereas statusBarsPadding in UserTopBar is inside its Surface and lets that
    // colour extend behind the status bar.
    Surface(
        modifier = Modifier.navigationBarsPadding(),
        color = NightSurface
    ) {
        Column {
            HorizontalDivider(color = NightSurfaceVariant, thickness = 1.dp)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each tab gets weight 1, so the five tabs split the width equally.
                tabs.forEachIndexed { index, tab ->
                    val selected = index == selectedIndex
                    // clickable comes before padding, so the touch area includes the vertical
                    // padding.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { onSelect(index) }
                            .padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(tab.icon, fontSize = 18.sp)
                        Spacer(Modifier.height(2.dp))
                        Text(
                            tab.label,
                            color = if (selected) GoldBright else TextSecondary,
                            fontSize = 11.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
        }
    }
}
