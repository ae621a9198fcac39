/*
 * Builds small Cpu, Gpu and CpuDb values for the rule tests, with defaults for every field, so
 * each test sets only what it checks. cpu() and gpu() fill each lookup key with CpuDb.normalize of
 * the name, so a database built by db() finds them by name. All six tiers, S to E, share one
 * colour.
 */
package com.wb.cpuladder

/** Small hand-made data for the rule tests. */
object TestData {
    val tiers = listOf("S", "A", "B", "C", "D", "E").map { Tier(it, "$it 档", "", "", "#17B26A") }

    /**
     * game and mt default to prod, so one prod value sets all three scores. A Tier or Group is
     * matched only when passed explicitly.
     */
    fun cpu(
        name: String, prod: Int = 1000, game: Int = prod, mt: Int = prod, st: Int = 1000,
        raw: String = "x86", group: String = "", platform: String = "x86", brand: String = "Intel",
        prodTier: String = "C", gameTier: String = prodTier, armTier: String = "", armRank: Int = 0,
        year: Int = 2022, cores: String = "8/16", keys: List<String> = listOf(CpuDb.normalize(name)),
    ) = Cpu(
        name, name, brand, platform, raw, cores, st, mt, year, 0, prodTier, 0.0, 0.0, 0.0, false, "",
        game, gameTier, prod, prodTier, armTier, armRank, group, 0.0, "", "", "", 0.0,
        emptyList(), "", emptyList(), keys,
    )

    fun gpu(name: String, brand: String = "NVIDIA", idx: Double = 10.0, tier: String = "C", kind: String = "消费级", vram: Double = 8.0) =
        Gpu(CpuDb.normalize(name), name, brand, idx, vram, 2022, tier, kind, emptyList(), "", emptyList(), listOf(CpuDb.normalize(name)))

    fun db(cpus: List<Cpu> = emptyList(), gpus: List<Gpu> = emptyList(), devices: List<Device> = emptyList(), platformMap: Map<String, String> = emptyMap()) =
        CpuDb(Meta("t", "", "", 0, 0, 2009, ""), tiers, cpus, gpus, devices, platformMap)
}
