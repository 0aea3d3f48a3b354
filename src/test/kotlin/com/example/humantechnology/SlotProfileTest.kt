package com.example.humantechnology

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.humantechnology.data.UserRepository
import com.example.humantechnology.net.RemoteStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class SlotProfileTest {
    private val standIn = StandInRule()
    private val compose = appComposeRule()

    /**
     * standIn is the outer rule, so the server is up and RemoteStore is reset before the activity
     * starts, and the server closes only after the activity is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The server shows these symbols only on the next slot_spin and then clears them, so each spin
     * is set up just before its click.
     */
    private fun spin(vararg symbols: String, waitFor: String) {
        standIn.server.nextSymbols = symbols.toList()
        compose.onNodeWithText("转动 · 10 积分").performClick()
        compose.waitForText(waitFor)
    }

    @Test
    fun spinsPayAsTheirSymbolsSayAndTheJackpotGrowsUntilHit() {
        compose.signUp()
        compose.onNodeWithText("老虎机").performClick()
        compose.waitForText("已连续 0 次未中")
        compose.onNodeWithText("500").assertExists()
        spin("🍒", "🍒", "🍋", waitFor = "派彩 +20")
        compose.waitForText("1,010")
        compose.onNodeWithText("已连续 1 次未中").assertExists()
        // After one non-jackpot spin, the pool has grown by 20, from 500 to 520.
        compose.onNodeWithText("520").assertExists()
        spin("🔔", "🔔", "🔔", waitFor = "三连！派彩 +100")
        compose.waitForText("1,100")
        // All three symbols differ in each of these spins, so each costs 10 and pays nothing.
        for ((symbol, points) in listOf("⭐" to "1,090", "🍋" to "1,080", "7" to "1,070")) spin(symbol, "🍒", "🔔", waitFor = points)
        compose.onNodeWithText("未中奖 · 花费 10 积分").assertExists()
        // The failures count every non-jackpot spin, paying ones included: 2 paying spins plus 3
        // misses gives 5, and the pool has grown to 600.
        compose.waitForText("已连续 5 次未中")
        spin("7", "7", "7", waitFor = "🎉 命中奖池 +600 积分")
        compose.waitForText("1,660")
        compose.onNodeWithText("已连续 0 次未中").assertExists()
        compose.onNodeWithText("500").assertExists()
    }

    @Test
    fun spinRefusedForTooFewPointsShowsTheServersMessage() {
        compose.signUp()
        // Withdrawing 995 of the starting 1000 leaves 5 points, below the spin cost of 10.
        RemoteStore.api().rpc("request_withdrawal", JSONObject().put("p_points", 995).put("p_qq", "1"))
        compose.onNodeWithText("老虎机").performClick()
        spin("🍒", "🍒", "🍒", waitFor = "积分不足，无法转动")
    }

    @Test
    fun spinRewardIsClaimedOnlyForTheSignedInUserAndAPositiveAmount() = runBlocking {
        compose.signUp()
        val users = UserRepository(context)
        val me = RemoteStore.currentSession()!!.userId
        // The new balance is 1000 + 150.
        assertEquals(1150, users.applySpinResult(me, 150)!!.points)
        // An amount of 0 leaves the balance unchanged.
        assertEquals(1150, users.applySpinResult(me, 0)!!.points)
        // For a user other than the signed-in one, the call gives null.
        assertNull(users.applySpinResult("someone-else", 150))
        // The server also holds 1150, so neither the zero call nor the other user's call added
        // points.
        assertEquals(1150, RemoteStore.refreshState().points)
    }

    @Test
    fun dailyBonusIsGrantedOnceADay() {
        compose.signUp()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("领取每日 200 积分").performClick()
        compose.waitForText("已到账 +200 积分")
        compose.waitForText("1,200")
        // After a claim the button reads "今日已领取", and pressing it again only shows a message.
        compose.onNodeWithText("今日已领取").performClick()
        compose.waitForText("今天已经领过了")
        // The server holds 1200, so only one bonus of 200 was granted.
        assertEquals(1200, RemoteStore.refreshState().points)
    }

    private fun withdraw(amount: Int, shows: String) {
        compose.onNodeWithText("申请提现").performClick()
        compose.onNodeWithText("提现积分").performTextReplacement(amount.toString())
        compose.onNodeWithText("提交").performClick()
        compose.waitForText(shows)
    }

    @Test
    fun withdrawalIsRecordedAndItsRefusalsShowInTheDialog() {
        compose.signUp()
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("暂无提现记录")
        // 50 is below the minimum of 100, and 5000 (below) is more than the 1000 points held; both
        // refusals appear in the dialog.
        withdraw(50, shows = "提现最少 100 积分")
        compose.onNodeWithText("取消").performClick()
        withdraw(5000, shows = "积分不足，无法提现")
        compose.onNodeWithText("取消").performClick()
        // 300 is accepted, leaving 1000 - 300 = 700 points.
        withdraw(300, shows = "已提交 300 积分提现申请，等待审核")
        compose.waitForText("提现 300 积分")
        compose.onNodeWithText("pending").assertExists()
        compose.onAllNodesWithText("700").assertCountEquals(2) // the top bar and the profile
    }

    @Test
    fun signOutReturnsToSignInAndStaysSignedOutAfterARestart() {
        compose.signUp()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("退出登录").performClick()
        compose.waitForText("欢迎回来")
        assertNull(RemoteStore.currentSession())
        // Clearing RemoteStore and recreating the activity act as a restart, which must still show
        // the sign-in screen.
        resetRemoteStore()
        compose.activityRule.scenario.recreate()
        compose.waitForText("欢迎回来")
        compose.onNodeWithText("邮箱").performTextInput("ann@example.com")
        compose.onNodeWithText("密码").performTextInput("secret1")
        compose.onNodeWithText("登录").performClick()
        // The account still exists on the server, so signing in again shows its 1,000 points.
        compose.waitForText("1,000")
    }
}
