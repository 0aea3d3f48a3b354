/*
 * Describes one player's settlement: the total stake, the part placed on the hit sector, and the
 * points awarded. It round-trips through org.json under six keys.
 */
package com.example.humantechnology.model

import org.json.JSONObject

/** 一个玩家的结算项：含本金 stake 与最终 share。 */
data class WinnerShare(
    val playerId: String,
    val playerName: String,
    val isVirtual: Boolean,
    /** 押注本金。 */
    val stake: Int,
    /** 命中分区上的押注。 */
    val hitStake: Int,
    /** 最终分得的积分。 */
    val share: Int
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("playerId", playerId)
        put("playerName", playerName)
        put("isVirtual", isVirtual)
        put("stake", stake)
        put("hitStake", hitStake)
        put("share", share)
    }

    companion object {
        /**
         * Missing keys default to empty id and name, false and zeros. No relation between stake,
         * hitStake and share is enforced here.
         */
        fun fromJson(json: JSONObject): WinnerShare = WinnerShare(
            playerId = json.optString("playerId", ""),
            playerName = json.optString("playerName", ""),
            isVirtual = json.optBoolean("isVirtual", false),
            stake = json.optInt("stake", 0),
            hitStake = json.optInt("hitStake", 0),
            share = json.optInt("share", 0)
        )
    }
}
