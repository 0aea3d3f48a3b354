/*
 * Drives betting, settlement and the draw screens through the UI. The server rule settles rounds
 * on demand, and the test clock advances MainScreen's refresh loop. A bet is placed by tapping a
 * wheel sector at a computed offset from the hub, then a stake chip, then the confirm button. The
 * checks cover counters, balance, toasts, the draw hall and the history. The second test fills the
 * round with direct RPC calls, so the screen lags behind the server and the server's refusal is
 * what shows.
 */
package com.example.humantechnology

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.example.humantechnology.data.DrawEngine
import com.example.humantechnology.data.DrawRepository
import com.example.humantechnology.net.RemoteStore
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class BetDrawTest {
    /**
     * Kept in a field so the tests can call standIn.server.settleNow.
     */
    private val standIn = StandInRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Taps the middle of a wheel sector, 110 dp out from the hub (sector 0 starts at the top, clockwise). */
    private fun tapSector(index: Int) {
        // The centre of the node showing the selection label is taken as the wheel's hub.
        val hub = compose.onNodeWithText("已选").fetchSemanticsNode().boundsInRoot.center
        // Eight 45° sectors; adding 22.5 aims at a sector's middle. For index 2, the angle is 2 ×
        // 45 + 22.5 = 112.5°.
        val angle = Math.toRadians(index * 45.0 + 22.5)
        val r = with(compose.density) { 110.dp.toPx() }
        // x uses sin and y subtracts cos, because 0° points up and screen y grows downward. For
        // index 0 (22.5°), the tap lands about 42 dp right of and 102 dp above the hub.
        compose.onRoot().performTouchInput { click(Offset(hub.x + r * sin(angle).toFloat(), hub.y - r * cos(angle).toFloat())) }
        // The selection label is one-based, so sector index 2 shows as 3.
        compose.waitForText("${index + 1} 号")
    }

    private fun bet(stake: Int, sector: Int) {
        // Picks the stake chip by its text, then presses the confirm button, whose label holds the
        // stake and the one-based sector.
        compose.onNodeWithText(stake.toString()).performClick()
        compose.onNodeWithText("捐赠 $stake 积分 · 押 第 ${sector + 1} 区").performClick()
    }

    /** One turn of MainScreen's 15 s refresh loop. */
    private fun poll(waitFor: String) {
        // Moving the test clock forward 15 s fires the refresh loop once, without waiting in real
        // time.
        compose.mainClock.advanceTimeBy(15_000)
        compose.waitForText(waitFor)
    }

    @Test
    fun betsAreSettledIntoTheDrawHallAndHistory() {
        compose.signUp(nickname = "Ann")
        compose.onNodeWithText("本期已投 0/5", substring = true).assertExists()
        // Before any draw: the hall's and the history's empty states.
        compose.onNodeWithText("开奖").performClick()
        compose.waitForText("首次下注后将触发一次动画抽奖")
        compose.onNodeWithText("记录").performClick()
        compose.waitForText("开奖记录将在每次封盘开奖后")
        compose.onNodeWithText("下注").performClick()
        // Two bets of 50 on sector index 2, then one of 20 on index 0: 1000 − 120 = 880, with 2 of
        // the 5 bets left.
        tapSector(2)
        bet(50, 2)
        compose.waitForText("我的本期投注（1/5）")
        bet(50, 2)
        compose.waitForText("我的本期投注（2/5）")
        tapSector(0)
        bet(20, 0)
        compose.waitForText("我的本期投注（3/5）")
        compose.waitForText("本期剩余 2 注")
        compose.waitForText("本期已投 3/5")
        compose.waitForText("880")
        assertEquals("投注成功：第 1 区 · 20 积分", ShadowToast.getTextOfLatestToast())

        // The round id is read before settling, because settling moves the snapshot on to the next
        // round.
        val roundId = RemoteStore.snapshot.roundId
        // Settling on index 2 makes Ann, the only bettor, the winner. Of the 120 staked, a cut of
        // 12 is taken and the pool of 108 goes to her, so the balance becomes 880 + 108 = 988.
        standIn.server.settleNow(sector = 2)
        poll("988")
        compose.onNodeWithText("开奖").performClick()
        compose.waitForText("中奖扇区 第 3 区")
        compose.onNodeWithText("我的战绩：投入 120 积分，中奖分得 108 积分").assertExists()
        compose.onNodeWithText("+108").assertExists()
        compose.onNodeWithText("记录").performClick()
        compose.waitForText("共 1 期")
        // The net of my 120 staked and 108 paid out.
        compose.onNodeWithText("-12").assertExists()

        val draws = DrawRepository(context)
        val latest = draws.latest()!!
        assertEquals(latest, draws.find(latest.roundTime))
        val fetched = draws.fetchRound(roundId)!!
        // The fields are checked in order: winning sector, total stake, platform cut, prize pool
        // and my stake.
        assertEquals(listOf(2, 120, 12, 108, 120), listOf(fetched.winningSector, fetched.totalStake, fetched.platformCut, fetched.prizePool, fetched.myStake))
        // An empty, a non-numeric and an unknown round id each give null rather than an error.
        for (bad in listOf("", "abc", "999")) assertNull(draws.fetchRound(bad))
        // The server's open round lies ahead of the local clock's next slot once a round is settled early.
        val now = System.currentTimeMillis()
        assertEquals(RemoteStore.snapshot.slotTime, DrawEngine.openRound(draws, now))
        assertNotEquals(DrawEngine.nextSlot(now), DrawEngine.openRound(draws, now))

        // A draw that appears while the app is open is announced.
        standIn.server.settleNow(sector = 5)
        poll("共 2 期")
        // The announcement arrives as a toast whose text ends with the winning sector, which is
        // one-based here.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast()?.endsWith("期已开奖：第 6 区") == true }

        // Two settled rounds that the server lists under one round time both show.
        val recent = RemoteStore.snapshot.recent
        // The private static snapshot is overwritten by reflection, with every recent entry given
        // the first entry's roundTime.
        RemoteStore::class.java.getDeclaredField("snapshot").apply { isAccessible = true }
            .set(null, RemoteStore.snapshot.copy(recent = recent.map { it.copy(roundTime = recent[0].roundTime) }))
        // Switching tabs makes the history recompose from the altered snapshot.
        compose.onNodeWithText("下注").performClick()
        compose.onNodeWithText("记录").performClick()
        compose.waitForText("共 2 期")
    }

    @Test
    fun betRulesRefuseWithTheirMessages() {
        compose.signUp()
        val api = RemoteStore.api()
        // Four bets of 200 go straight to the server, which leaves one bet open.
        repeat(4) { api.rpc("place_bet", JSONObject().put("p_sector", 1).put("p_stake", 200)) }
        // Together with the bets, this leaves 1000 − 800 − 150 = 50 points, below the 100 stake
        // tried next.
        api.rpc("request_withdrawal", JSONObject().put("p_points", 150).put("p_qq", "1"))
        poll("本期剩余 1 注")
        // The confirm button reads insufficient points and is disabled, so the screen blocks this
        // bet itself.
        compose.onNodeWithText("100").performClick()
        compose.onNodeWithText("积分不足").assertIsNotEnabled()
        // The screen still counts 4 bets when the server already holds 5: the server's refusal shows.
        api.rpc("place_bet", JSONObject().put("p_sector", 1).put("p_stake", 10))
        // Forty points remain, so a stake of 20 passes the screen's own checks and reaches the
        // server, which refuses it as the sixth bet.
        bet(20, 0)
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "本期最多投注 5 注" }
        // After a refresh the screen knows the round is full and disables the button under that
        // label.
        poll("本期已投满 5 注")
        compose.onNodeWithText("本期已投满 5 注").assertIsNotEnabled()
    }
}
