package com.example.humantechnology.model

import androidx.compose.ui.graphics.Color

/** 奖池里的一个奖品条目。 */
data class PrizeItem(
    val label: String,
    val hint: String,
    val color: Color,
    val weight: Double,
    val points: Int  // 抽中时给的积分
)
