/*
 * Three battle stats, each with a label, an emoji and a hex colour.
 */
package com.wb.cpuladder

/**
 * 三围属性：攻击 / 防御 / 速度。
 */
enum class StatKind(val label: String, val emoji: String, val colorHex: String) {
    ATK("攻击", "⚔️", "#E5484D"),
    DEF("防御", "🛡️", "#2F6BFF"),
    SPD("速度", "💨", "#17B26A");
}
