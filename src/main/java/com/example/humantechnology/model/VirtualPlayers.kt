/*
 * Supplies a fixed list of simulated players and looks up their display names by id.
 */
package com.example.humantechnology.model

/** 本地模拟玩家。 */
object VirtualPlayers {
    data class Player(val id: String, val name: String)

    val all: List<Player> = listOf(
        Player("v-nightwalker", "夜行者"),
        Player("v-lucky", "幸运星"),
        Player("v-oldk", "老K"),
        Player("v-azhi", "阿芷"),
        Player("v-dali", "大力"),
        Player("v-xiaoqi", "小七"),
        Player("v-chess", "棋士"),
        Player("v-moon", "望月")
    )

    /**
     * Linear search over all; an unknown id returns the generic name 玩家 rather than null.
     */
    fun nameOf(id: String): String = all.firstOrNull { it.id == id }?.name ?: "玩家"
}
