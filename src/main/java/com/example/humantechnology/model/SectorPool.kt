package com.example.humantechnology.model

import androidx.compose.ui.graphics.Color
import com.example.humantechnology.ui.theme.WheelColors

/**
 * 轮盘分区池：每种轮盘颜色对应一个分区。
 *
 * 每个 Sector 的 id 即数组下标，名称仅做显示。
 */
object SectorPool {
    /**
     * One sector per wheel colour; an id is its list index, so reordering WheelColors changes each
     * id's colour.
     */
    val items: List<Sector> = WheelColors.mapIndexed { index, color ->
        Sector(index = index, label = "${index + 1}", color = color)
    }

    val count: Int get() = items.size

    /** 仅取显示名称；不要用作键。 */
    fun displayName(index: Int): String = "第 ${index + 1} 区"

    /** 取分区颜色；下标越界时返回默认颜色。 */
    fun colorOf(index: Int): Color {
        val s = items.getOrNull(index)
        return s?.color ?: Color(0xFF6D597A)
    }

    /** 判断 id 是否合法。 */
    fun isValid(index: Int): Boolean = index in items.indices
}
