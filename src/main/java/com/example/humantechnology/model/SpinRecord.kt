/*
 * Records one wheel spin. fromPrize builds a new record from a PrizeItem when the spin happens,
 * toJson writes it out, and fromJson reads it back under the same seven keys.
 */
package com.example.humantechnology.model

import androidx.compose.ui.graphics.toArgb
import java.util.UUID
import org.json.JSONObject

/** 每次转盘的记录。 */
data class SpinRecord(
    val id: String,
    val userId: String,
    val timestamp: Long,
    val prizeLabel: String,
    val prizeHint: String,
    val colorArgb: Long,
    val pointsDelta: Int
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("userId", userId)
        put("timestamp", timestamp)
        put("prizeLabel", prizeLabel)
        put("prizeHint", prizeHint)
        put("colorArgb", colorArgb)
        put("pointsDelta", pointsDelta)
    }

    companion object {
        /**
         * Missing keys get defaults instead of throwing: a fresh random id, the current time, and
         * the same fallback colour SectorPool.colorOf uses. Reading one id-less object twice
         * yields two different ids.
         */
        fun fromJson(json: JSONObject): SpinRecord = SpinRecord(
            id = json.optString("id", UUID.randomUUID().toString()),
            userId = json.optString("userId", ""),
            timestamp = json.optLong("timestamp", System.currentTimeMillis()),
            prizeLabel = json.optString("prizeLabel", ""),
            prizeHint = json.optString("prizeHint", ""),
            colorArgb = json.optLong("colorArgb", 0xFF6D597AL),
            pointsDelta = json.optInt("pointsDelta", 0)
        )

        /**
         * toArgb gives a signed Int, and masking after toLong keeps only the low 32 bits. An
         * opaque colour such as 0xFF6D597A stays positive instead of sign-extending to a negative
         * Long.
         */
        fun fromPrize(prize: PrizeItem, userId: String): SpinRecord = SpinRecord(
            id = UUID.randomUUID().toString(),
            userId = userId,
            timestamp = System.currentTimeMillis(),
            prizeLabel = prize.label,
            prizeHint = prize.hint,
            // 保存 ARGB 值，可用 Color(colorArgb) 还原
            colorArgb = prize.color.toArgb().toLong() and 0xFFFFFFFFL,
            pointsDelta = prize.points
        )
    }
}
