/*
 * Each test builds a small database from TestData holding only the entries it needs. Every
 * expected order can therefore be traced from the scores, keys and tiers written inline.
 */
package com.wb.cpuladder

import com.wb.cpuladder.TestData.cpu
import com.wb.cpuladder.TestData.db
import com.wb.cpuladder.TestData.gpu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ladder's rules: search, tracks, neighbours, tiers, CPU+GPU evaluation, GPU search. */
class CpuDbTest {
    @Test fun searchRanksExactOverPrefixOverContainsThenShorterNamesThenMultiCore() {
        val contains = cpu("Contains", keys = listOf("x1234"))
        val prefix = cpu("Prefix", keys = listOf("12345"))
        val exact = cpu("A very long exact name", keys = listOf("1234"))
        val exact2 = cpu("B", mt = 100, keys = listOf("5678"))
        val lowMt = cpu("C", mt = 900, keys = listOf("5678x"))
        val highMt = cpu("D", mt = 950, keys = listOf("5678y"))
        val longer = cpu("Longer", mt = 5000, keys = listOf("56789"))
        val d = db(listOf(contains, prefix, exact, exact2, lowMt, highMt, longer))
        // For 1234: the key 1234 matches exactly, 12345 by prefix, and x1234 only by containing
        // it. Match class outranks name length, since the exact entry has the longest name.
        assertEquals(listOf(exact, prefix, contains), d.search("1234"))
        // same match class: the shorter name first, then the higher multi-core score
        assertEquals(listOf(exact2, highMt, lowMt, longer), d.search("5678"))
        assertEquals(listOf(exact2, highMt), d.search("5678", limit = 2))
        // A query made only of spaces and a dash returns nothing.
        assertEquals(emptyList<Cpu>(), d.search(" - "))
    }

    @Test fun sortedByTrackAndArmTrackHoldsArmChipsOnly() {
        val x = cpu("X", prod = 300, game = 100)
        val a = cpu("A", prod = 200, game = 300, raw = "arm")
        val b = cpu("B", prod = 100, game = 200, raw = "arm")
        val d = db(listOf(b, x, a))
        // Production order is 300, 200, 100. Game order puts both ARM chips above the x86 chip.
        // The ARM track drops the x86 chip entirely.
        assertEquals(listOf(x, a, b), d.sortedBy(Track.PROD))
        assertEquals(listOf(a, b, x), d.sortedBy(Track.GAME))
        assertEquals(listOf(a, b), d.sortedBy(Track.ARM))
        // On the ARM track, an ARM chip is scored by its production figure (200), not its game
        // figure (300).
        assertEquals(200, d.scoreOf(a, Track.ARM))
        assertEquals(300, d.scoreOf(a, Track.GAME))
    }

    @Test fun neighboursAreNearestFirstWithinTheGroupAndEmptyForAnAbsentChip() {
        val chips = (1..6).map { cpu("C$it", prod = 1000 - it) }
        val phone = cpu("Phone", prod = 995, raw = "arm", group = "mobile")
        val d = db(chips + phone)
        val (up, down) = d.neighbors(chips[3], Track.PROD)
        // C4 scores 996, so above it come C3 (997) then C2 (998), nearest first, two per side. The
        // phone at 995 is left out because its group differs.
        assertEquals(listOf(chips[2], chips[1]), up)
        assertEquals(listOf(chips[4], chips[5]), down)
        // C1 is not on the ARM track, so both sides are empty. On the production track, the top
        // chip has nothing above it.
        assertEquals(Pair(emptyList<Cpu>(), emptyList<Cpu>()), d.neighbors(chips[0], Track.ARM))
        assertEquals(Pair(emptyList<Cpu>(), listOf(chips[1], chips[2])), d.neighbors(chips[0], Track.PROD))
    }

    @Test fun tierOfFallsBackToTheLastTierAndArmTrackPrefersArmTier() {
        val d = db()
        assertEquals("E", d.tierOf("Z").id)
        assertEquals("E", d.tierOf(null).id)
        assertEquals("A", d.tierOf("A").id)
        // The ARM tier is used for an ARM chip on the ARM track; an x86 chip there keeps its
        // production tier.
        assertEquals("S", d.tierIdOf(cpu("P", raw = "arm", prodTier = "C", armTier = "S"), Track.ARM))
        assertEquals("C", d.tierIdOf(cpu("Q", raw = "x86", prodTier = "C", armTier = "S"), Track.ARM))
    }

    @Test fun evaluateScoresTheTierGapBetweenCpuAndGpu() {
        val d = db()
        fun eval(cpuTier: String, gpuTier: String) = d.evaluate(cpu("c", gameTier = cpuTier), gpu("g", tier = gpuTier))
        assertEquals(98 to "完美均衡", eval("B", "B").let { it.score to it.balance })
        // A one-tier gap costs 10 points when the GPU is higher (B/A gives 88) and 12 when the CPU
        // is higher (A/B gives 86). Two-tier gaps cost 24 (C/A) and 26 (S/B).
        assertEquals(88, eval("B", "A").score)
        assertEquals(74 to "显卡过剩", eval("C", "A").let { it.score to it.balance })
        assertEquals(62 to "#E5484D", eval("E", "S").let { it.score to it.balanceColor })
        assertEquals(86, eval("A", "B").score)
        assertEquals(72, eval("S", "B").score)
        assertEquals(58 to "CPU 严重过剩", eval("S", "X").let { it.score to it.balance })   // unknown tiers rank below D
        assertEquals("基本无瓶颈，压力转向显卡", eval("C", "A").res2k)
    }

    @Test fun searchGpuFiltersByKindAndVendorAndRanksMatchesThenIdx() {
        val a = gpu("RTX 4060", idx = 45.0)
        val b = gpu("RTX 4060 Ti", idx = 55.0)
        val c = gpu("RX 6600", brand = "AMD", idx = 33.0)
        val pro = gpu("RTX A4000", kind = "专业卡", idx = 40.0)
        val d = db(gpus = listOf(a, b, c, pro))
        assertEquals(listOf(a, b, c, pro), d.searchGpu(""))                 // empty query keeps data order
        assertEquals(listOf(a, b, c), d.searchGpu("", kind = "消费级"))
        assertEquals(listOf(c), d.searchGpu("", vendor = "AMD"))
        assertEquals(listOf(a, b), d.searchGpu("rtx4060"))                 // exact before prefix
        assertEquals(listOf(b, a), d.searchGpu("4060"))                   // both contain it: higher idx first
        assertTrue(d.searchGpu("4060", kind = "专业卡").isEmpty())
    }
}
