/*
 * Maps a chip record to the species it hatches and builds a one-line reason for that choice. The
 * lookup lowercases brand and name and tests brand substrings in a fixed order, and whyOf calls of
 * again, so its text always follows the same branch.
 */
package com.wb.cpuladder

import java.util.Locale

/** 宠物种族（决定外观、属性倾向、完全体）。 */
enum class PetSpecies(val label: String, val emoji: String, val trait: String, val ultimateTag: String) {
    FOX("灵狐族", "🦊", "全属性均衡成长", "九尾展开"),
    DRAGON("飞龙族", "🐉", "攻击成长 +20%", "化身成年巨龙"),
    GOLEM("石魔族", "🗿", "防御成长 +20%", "晶体巨像"),
    PHANTOM("幻影族", "👻", "速度成长 +20%", "星海幽影"),
    TITAN("泰坦族", "🤖", "攻防成长 +10%", "钢铁巨神"),
    BEAR("熊族", "🐻", "防御成长 +15%", "极地霸主");

    companion object {
        /** 出生大类：由芯片决定厂商血统，未识别的芯片为灵狐。 */
        fun of(chip: Cpu?): PetSpecies {
            if (chip == null) return FOX
            val brand = chip.brand.lowercase()
            val name = chip.name.lowercase()
            // Branches are tried top to bottom, so the first matching brand wins; for example, an
            // Apple chip named M2 becomes m2, starts with m and yields TITAN, while A17 yields
            // PHANTOM.
            return when {
                brand.contains("apple") ->
                    if (name.startsWith("m") || Regex("^m\\d").containsMatchIn(name)) TITAN else PHANTOM
                brand.contains("mediatek") || brand.contains("天玑") || brand.contains("dimensity") -> FOX
                brand.contains("qualcomm") || brand.contains("骁龙") || brand.contains("snapdragon") -> DRAGON
                brand.contains("intel") || brand.contains("英特尔") -> GOLEM
                // AMD splits on thread count: 24 or more threads gives TITAN, and 23 or fewer
                // gives DRAGON.
                brand.contains("amd") || brand.contains("线程撕裂") || brand.contains("threadripper") ->
                    if (chip.threads >= 24) TITAN else DRAGON
                chip.isArm && chip.armGroup == "server" -> BEAR
                else -> FOX
            }
        }

        /** 出生可解释：这颗芯片为什么出这只宠物。 */
        fun whyOf(chip: Cpu?): String {
            if (chip == null) return "芯片未收录，先给你一只普通灵狐"
            val s = of(chip)
            val won = when (s) {
                FOX -> "联发科天玑血统"
                DRAGON -> "血统来自 ${chip.brand.ifEmpty { "桌面大厂" }}"
                GOLEM -> "Intel 血统"
                PHANTOM -> "苹果 A 系血统"
                TITAN -> "超大核心血统"
                BEAR -> "ARM 服务器血统"
            }
            return "$won · ${s.trait}"
        }
    }
}
