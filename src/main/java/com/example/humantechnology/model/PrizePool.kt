/*
 * A fixed prize table with weights, plus helpers that turn an item's weight into its fraction of
 * the summed weights.
 */
package com.example.humantechnology.model

import androidx.compose.ui.graphics.Color

import java.util.Locale

/**
 * 奖品池的固定配置。
 */
object PrizePool {
    val items: List<PrizeItem> = listOf(
        PrizeItem("特等奖", "机械键盘 ×1", Color(0xFFE5383B), 2.0, 1000),
        PrizeItem("一等奖", "蓝牙耳机 ×1", Color(0xFF8338EC), 6.0, 500),
        PrizeItem("二等奖", "限定手办 ×1", Color(0xFF3A86FF), 12.0, 300),
        PrizeItem("三等奖", "咖啡券 ×2", Color(0xFF06D6A0), 15.0, 150),
        PrizeItem("幸运奖", "贴纸包一套", Color(0xFFFFBE0B), 15.0, 100),
        PrizeItem("积分奖", "直接进账 200 积分", Color(0xFFEF476F), 15.0, 200),
        PrizeItem("再来一次", "积分 +50，可再转一次", Color(0xFF118AB2), 15.0, 50),
        PrizeItem("谢谢参与", "下次一定中", Color(0xFF6D597A), 20.0, 0),
    )

    /**
     * The weights here sum to 100.0, so each weight is also its percentage; for example, 2.0 /
     * 100.0 * 100 formats as "2.0%". Locale.US keeps the decimal separator a dot.
     */
    private val totalWeight: Double = items.sumOf { it.weight }

    /** 保留一位小数的概率字符串，例如 "2.0%"。 */
    fun probabilityText(item: PrizeItem): String =
        String.format(Locale.US, "%.1f%%", item.weight / totalWeight * 100)

    /** 0..1 的概率。 */
    fun probabilityFraction(item: PrizeItem): Float = (item.weight / totalWeight).toFloat()
}
