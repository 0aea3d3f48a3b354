/*
 * Holds one round's settlement totals and winner shares, and converts them to and from JSON,
 * nesting each WinnerShare through its own toJson and fromJson. myStake and myPayout exist only in
 * memory: toJson omits them, so a result rebuilt by fromJson always has both at 0.
 */
package com.example.humantechnology.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * 一轮开奖的完整结算结果。
 */
data class DrawResult(
    val roundTime: Long,
    val winningSector: Int,
    val participantCount: Int,   // 参与押注的玩家数
    val betCount: Int,
    val totalStake: Int,         // 本轮下注总和
    val platformCut: Int,        // 平台抽成
    val prizePool: Int,          // 可分给赢家的奖池
    val winners: List<WinnerShare>,
    val settledAt: Long,
    val myStake: Int = 0,        // 我这一轮的总押注
    val myPayout: Int = 0        // 我本轮收到的派彩
) {
    /**
     * Returns the share of the first winner whose playerId matches. A player who is not in the
     * winners list gets 0.
     */
    fun shareOf(playerId: String): Int = winners.firstOrNull { it.playerId == playerId }?.share ?: 0

    // myStake / myPayout 不写入 JSON
    fun toJson(): JSONObject = JSONObject().apply {
        put("roundTime", roundTime)
        put("winningSector", winningSector)
        put("participantCount", participantCount)
        put("betCount", betCount)
        put("totalStake", totalStake)
        put("platformCut", platformCut)
        put("prizePool", prizePool)
        put("settledAt", settledAt)
        val arr = JSONArray()
        winners.forEach { arr.put(it.toJson()) }
        put("winners", arr)
    }

    companion object {
        fun fromJson(json: JSONObject): DrawResult {
            // A missing or non-array "winners" key decodes as an empty list instead of failing.
            // getJSONObject still throws if an element is not a JSON object.
            val winnersArr = json.optJSONArray("winners") ?: JSONArray()
            val decodedWinners: List<WinnerShare> =
                (0 until winnersArr.length()).map { WinnerShare.fromJson(winnersArr.getJSONObject(it)) }
            return DrawResult(
                roundTime = json.optLong("roundTime", 0L),
                winningSector = json.optInt("winningSector", 0),
                participantCount = json.optInt("participantCount", 0),
                betCount = json.optInt("betCount", 0),
                totalStake = json.optInt("totalStake", 0),
                platformCut = json.optInt("platformCut", 0),
                prizePool = json.optInt("prizePool", 0),
                winners = decodedWinners,
                settledAt = json.optLong("settledAt", 0L)
            )
        }
    }
}
