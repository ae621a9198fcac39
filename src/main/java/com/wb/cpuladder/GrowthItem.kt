/*
 * Holds one growth item's bonuses to attack, defence and speed and builds its display text; a null
 * stat marks an all-round item.
 */
package com.wb.cpuladder

/**
 * 一件成长道具：名称、图标、品质，以及加到三维上的数值。
 */
data class GrowthItem(
    val name: String,
    val emoji: String,
    val rarity: ItemRarity,
    val stat: StatKind?,   // null = 全能（三维同时加成）
    val atk: Int, val def: Int, val spd: Int
) {
    val isAllRound get() = stat == null
    val isOrigin get() = rarity == ItemRarity.ORIGIN

    /** 属性显示文案：列出大于 0 的加成，原初额外带「双倍攻击」。 */
    val effectText: String
        get() = buildList {
            if (atk > 0) add("攻击 +$atk")
            if (def > 0) add("防御 +$def")
            if (spd > 0) add("速度 +$spd")
            // Origin items get an extra double-attack line even though no field here stores that
            // bonus.
            if (isOrigin) add("双倍攻击 +6%")
        }.joinToString("  ")
}
