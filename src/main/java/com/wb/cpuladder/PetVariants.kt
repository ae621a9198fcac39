/*
 * Picks a display variant for a pet: the species selects one of six fixed variant lists, and a
 * hash of the chip's id, year and thread count selects an entry within that list. Because the hash
 * reads only those three fields, the same chip and species always give the same variant, and a
 * null chip gives the list's first entry.
 */
package com.wb.cpuladder

/** 把 chip 的 id+年份+线程 哈希成一个稳定的下标，所以同一芯片永远同一个变种。 */
object PetVariants {

    /**
     * Reordering or inserting entries in a list changes which variant existing chips get, since
     * the index depends on both list size and position.
     */
    fun of(chip: Cpu?, species: PetSpecies): PetVariant {
        val opts = variantsOf(species)
        if (chip == null) return opts[0]
        // FNV-1a over the id, then mix in year and threads
        var h = 0x811c9dc5.toInt()
        for (ch in chip.id) { h = (h xor ch.code) * 0x01000193 }
        // Int multiplication wraps on overflow, so large years or thread counts still produce a
        // defined hash.
        h = h xor (chip.year * -1640531535)
        h = h xor (chip.threads * -0x7a143595)
        h = (h xor (h ushr 15)) * 625341585  // avalanche
        h = (h xor (h ushr 13)) ushr 4
        // After ushr 4, h is non-negative; with the fox list's 6 entries, h = 17 gives 17 % 6 = 5,
        // then (5 + 6) % 6 = 5.
        val idx = ((h % opts.size) + opts.size) % opts.size
        return opts[idx]
    }

    private fun variantsOf(species: PetSpecies): List<PetVariant> = when (species) {
        PetSpecies.FOX -> fox
        PetSpecies.DRAGON -> dragon
        PetSpecies.GOLEM -> golem
        PetSpecies.PHANTOM -> phantom
        PetSpecies.TITAN -> titan
        PetSpecies.BEAR -> bear
    }

    private val fox = listOf(
        PetVariant("赤焰狐", "🦊", "#FF6B35"),
        PetVariant("雪原狐", "🦊", "#6BA8FF"),
        PetVariant("幽夜狐", "🦊", "#7B5CD6"),
        PetVariant("金瞳狐", "🦊", "#E8A33D"),
        PetVariant("青岚狐", "🦊", "#2FA88A"),
        PetVariant("墨玉狐", "🦊", "#4A5568"),
    )

    private val dragon = listOf(
        PetVariant("熔岩龙", "🐉", "#E5484D"),
        PetVariant("苍雷龙", "🐉", "#3D6FE0"),
        PetVariant("翡翠龙", "🐉", "#17B26A"),
        PetVariant("紫电龙", "🐉", "#8B5CF6"),
        PetVariant("白金龙", "🐉", "#B08900"),
    )

    private val golem = listOf(
        PetVariant("花岗魔", "🗿", "#667085"),
        PetVariant("玄武魔", "🗿", "#2F4A6B"),
        PetVariant("赤岩魔", "🗿", "#9A5B3B"),
        PetVariant("铁壁魔", "🗿", "#4B5563"),
    )

    private val phantom = listOf(
        PetVariant("月影", "👻", "#9B51E0"),
        PetVariant("霜魂", "👻", "#5AA9E6"),
        PetVariant("午夜灵", "👻", "#3730A3"),
        PetVariant("晨雾灵", "👻", "#A78BFA"),
    )

    private val titan = listOf(
        PetVariant("钢核泰坦", "🤖", "#2F6BFF"),
        PetVariant("霓虹泰坦", "🤖", "#D946EF"),
        PetVariant("钛金泰坦", "🤖", "#0E9494"),
        PetVariant("熔芯泰坦", "🤖", "#F97316"),
    )

    private val bear = listOf(
        PetVariant("玄铁熊", "🐻", "#6B4E3D"),
        PetVariant("极地熊", "🐻", "#7CA9D6"),
        PetVariant("山岳熊", "🐻", "#8A7A5C"),
    )
}
