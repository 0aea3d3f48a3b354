/*
 * Holds a registered user's account, salted password hash and point counters, and maps it to and
 * from org.json under ten fixed keys. toJson and fromJson must use identical key names, or saved
 * users reload with default values.
 */
package com.example.humantechnology.model

import java.util.UUID
import org.json.JSONObject

/**
 * 注册用户模型。
 * ID 使用 UUID，密码以 salt 与哈希值保存。
 */
data class User(
    val id: String = UUID.randomUUID().toString(),
    val account: String,
    val nickname: String,
    val salt: String,
    val passwordHash: String,

    /** 当前积分 */
    val points: Int = 0,

    /** 累计转盘次数 */
    val spinCount: Int = 0,

    /** 累计获得积分 */
    val totalEarned: Int = 0,

    /** 最近一次签到时间（epoch 毫秒） */
    val lastCheckInAt: Long = 0,

    /** 注册时间 */
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Writes every field, including salt and passwordHash, so the stored JSON carries the
     * credentials together with the counters.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("account", account)
        put("nickname", nickname)
        put("salt", salt)
        put("passwordHash", passwordHash)
        put("points", points)
        put("spinCount", spinCount)
        put("totalEarned", totalEarned)
        put("lastCheckInAt", lastCheckInAt)
        put("createdAt", createdAt)
    }

    companion object {
        /**
         * Any missing key falls back instead of throwing. Counters and lastCheckInAt become 0,
         * while id and createdAt get fresh values, so a stored user without an id receives a new
         * one on each load.
         */
        fun fromJson(json: JSONObject): User = User(
            id = json.optString("id", UUID.randomUUID().toString()),
            account = json.optString("account", ""),
            nickname = json.optString("nickname", ""),
            salt = json.optString("salt", ""),
            passwordHash = json.optString("passwordHash", ""),
            points = json.optInt("points", 0),
            spinCount = json.optInt("spinCount", 0),
            totalEarned = json.optInt("totalEarned", 0),
            lastCheckInAt = json.optLong("lastCheckInAt", 0L),
            createdAt = json.optLong("createdAt", System.currentTimeMillis())
        )
    }
}
