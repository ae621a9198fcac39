/*
 * Defines item rarities, each with a label, a display colour and a draw weight. roll draws only
 * from rarities with a positive weight, so ORIGIN is left to a separate check in Items.
 */
package com.wb.cpuladder

import kotlin.random.Random

/** 道具品质：普通→传说按权重抽取，原初单独判定。 */
enum class ItemRarity(val label: String, val colorHex: String, val weight: Int) {
    COMMON("普通", "#8E9AAB", 45),
    FINE("精良", "#3DBE6E", 28),
    RARE("稀有", "#2F6BFF", 17),
    EPIC("史诗", "#A855F7", 8),
    LEGEND("传说", "#F5A524", 2),
    ORIGIN("原初", "#E5484D", 0);   // 原初不走权重表，由 [Items.ORIGIN_RATE] 单独触发

    companion object {
        /** 按权重在普通→传说中抽取稀有度（权重为 0 的原初不参与）。 */
        fun roll(rng: Random): ItemRarity {
            val table = entries.filter { it.weight > 0 }
            val total = table.sumOf { it.weight }
            var x = rng.nextInt(total)
            // Subtracts weights one by one until x goes negative: weights 45, 28, 17, 8 and 2 sum
            // to 100, and x=80 falls to 35, then 7, then -10, which returns RARE.
            for (r in table) { x -= r.weight; if (x < 0) return r }
            return COMMON
        }
    }
}
