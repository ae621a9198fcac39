/*
 * Maps a level to an evolution stage by the fromLevel thresholds and gives the stage that follows,
 * with null after ULTIMATE.
 */
package com.wb.cpuladder

/** 进化阶段，按等级。等级档位定义 */
enum class PetStage(val label: String, val short: String, val scale: Float, val fromLevel: Int) {
    BABY("幼年期", "幼年", 0.62f, 1),
    YOUTH("成长期", "成长", 0.82f, 5),
    ADULT("成年期", "成年", 1.0f, 12),
    ULTIMATE("完全体", "完全体", 1.12f, 20);

    companion object {
        /**
         * Checks run from the highest threshold down, so level 12 gives ADULT and levels of 0 or
         * below fall through to BABY.
         */
        fun of(level: Int) = when {
            level >= ULTIMATE.fromLevel -> ULTIMATE
            level >= ADULT.fromLevel -> ADULT
            level >= YOUTH.fromLevel -> YOUTH
            else -> BABY
        }

        fun next(stage: PetStage): PetStage? = when (stage) {
            BABY -> YOUTH; YOUTH -> ADULT; ADULT -> ULTIMATE; ULTIMATE -> null
        }
    }
}
