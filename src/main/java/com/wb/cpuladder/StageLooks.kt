/*
 * Maps a species and growth stage to an emoji and a display size. The size depends only on the
 * stage and grows from 22 sp at BABY to 44 sp at ULTIMATE, while each stage has its own
 * per-species emoji table.
 */
package com.wb.cpuladder

/** 各族在不同成长阶段的外观配置：emoji + 显示尺寸 sp。 */
object StageLooks {

    /**
     * This when covers every PetStage, and each helper covers every PetSpecies, so adding an enum
     * constant needs a new branch before the code compiles.
     */
    fun of(species: PetSpecies, stage: PetStage): StageLook = when (stage) {
        PetStage.BABY -> StageLook(baseEmoji(species), 22)
        PetStage.YOUTH -> StageLook(youthEmoji(species), 30)
        PetStage.ADULT -> StageLook(adultEmoji(species), 38)
        PetStage.ULTIMATE -> StageLook(ultimateEmoji(species), 44)
    }

    private fun baseEmoji(s: PetSpecies): String = when (s) {
        PetSpecies.FOX -> "🐣"
        PetSpecies.DRAGON -> "🥚"
        PetSpecies.GOLEM -> "🪨"
        PetSpecies.PHANTOM -> "💫"
        PetSpecies.TITAN -> "⚙️"
        PetSpecies.BEAR -> "🧸"
    }

    private fun youthEmoji(s: PetSpecies): String = when (s) {
        PetSpecies.FOX -> "🦊"
        PetSpecies.DRAGON -> "🐲"
        PetSpecies.GOLEM -> "🗿"
        PetSpecies.PHANTOM -> "👻"
        PetSpecies.TITAN -> "🤖"
        PetSpecies.BEAR -> "🐻"
    }

    private fun adultEmoji(s: PetSpecies): String = when (s) {
        PetSpecies.FOX -> "🦊"
        PetSpecies.DRAGON -> "🐉"
        PetSpecies.GOLEM -> "🗿"
        PetSpecies.PHANTOM -> "👻"
        PetSpecies.TITAN -> "🦾"
        PetSpecies.BEAR -> "🐻‍❄️"
    }

    private fun ultimateEmoji(s: PetSpecies): String = when (s) {
        PetSpecies.FOX -> "🦊"
        PetSpecies.DRAGON -> "🐲"
        PetSpecies.GOLEM -> "💎"       // crystal form
        PetSpecies.PHANTOM -> "🌌"     // galaxy form
        PetSpecies.TITAN -> "🦿"       // mecha form
        PetSpecies.BEAR -> "🐻"         // top tier still bear
    }
}
