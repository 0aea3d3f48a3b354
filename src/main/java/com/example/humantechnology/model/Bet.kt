/*
 * A single bet ticket that converts to and from org.json objects, so it can be stored and later
 * rebuilt. Both directions use the same keys.
 */
package com.example.humantechnology.model

import java.util.UUID

import org.json.JSONObject

/**
 * 一笔下注记录（一张"小票"）。
 */
data class Bet(
    val id: String = UUID.randomUUID().toString(),
    val roundTime: Long,          // 这张小票押的是哪一轮
    val playerId: String,
    val playerName: String,       // 下注时玩家名的快照
    val sectorIndex: Int,
    val stake: Int,               // 投入分数
    val isVirtual: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Writes each constructor field under a key equal to its property name, which are the same
     * keys fromJson reads back.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("roundTime", roundTime)
        put("playerId", playerId)
        put("playerName", playerName)
        put("sectorIndex", sectorIndex)
        put("stake", stake)
        put("isVirtual", isVirtual)
        put("createdAt", createdAt)
    }

    companion object {
        /**
         * Missing keys fall back to defaults: a fresh random id, zero for round, sector and stake,
         * empty player fields, not virtual, and the current time for createdAt.
         */
        fun fromJson(json: JSONObject): Bet = Bet(
            id = json.optString("id", UUID.randomUUID().toString()),
            roundTime = json.optLong("roundTime", 0L),
            playerId = json.optString("playerId", ""),
            playerName = json.optString("playerName", ""),
            sectorIndex = json.optInt("sectorIndex", 0),
            stake = json.optInt("stake", 0),
            isVirtual = json.optBoolean("isVirtual", false),
            createdAt = json.optLong("createdAt", System.currentTimeMillis())
        )
    }
}
