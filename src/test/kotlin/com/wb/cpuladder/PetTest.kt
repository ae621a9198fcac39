package com.wb.cpuladder

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.wb.cpuladder.TestData.cpu
import com.wb.cpuladder.TestData.db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random

/** Random that hands out the given values in turn (doubles for nextDouble, ints for nextInt). */
class Scripted(private val doubles: List<Double> = emptyList(), private val ints: List<Int> = emptyList()) : Random() {
    /**
     * d and i are separate cursors into the two lists and wrap with modulo, so a one-element list
     * repeats forever. Drawing from an empty list divides by zero and throws ArithmeticException.
     */
    private var d = 0; private var i = 0
    /**
     * The kotlin.random.Random defaults that go through nextBits, such as nextInt() and
     * nextLong(), all come out as 0 here.
     */
    override fun nextBits(bitCount: Int) = 0
    override fun nextDouble() = doubles[d++ % doubles.size]
    /**
     * The scripted value is clamped into the allowed range. For example, 99 with until = 5 gives
     * 4, and -3 gives 0.
     */
    override fun nextInt(until: Int) = ints[i++ % ints.size].coerceIn(0, until - 1)
    /**
     * from is ignored, so nextInt(10, 20) with a scripted 3 returns 3.
     */
    override fun nextInt(from: Int, until: Int) = nextInt(until)
    override fun nextBoolean() = true
}

/**
 * Defaults give a Lv.1 FOX with 0 exp, 50 in each stat, no boxes and an empty chipKey. 2023 and
 * the two zeros passed after exp are fixed for every test pet.
 */
fun pet(level: Int = 1, exp: Int = 0, atk: Int = 50, def: Int = 50, spd: Int = 50, species: PetSpecies = PetSpecies.FOX, boxes: Int = 0,
        chipKey: String = "", chipName: String = "Chip", name: String = "测试宠") =
    Pet(name, species, chipKey, chipName, 2023, atk, def, spd, level, exp, 0, 0, boxes = boxes)

/** The local pet through MainActivity, then its rules. */
@RunWith(AndroidJUnit4::class)
class PetTest {
    // The context is fetched on every access rather than kept, so each test gets the application
    // of its own run.
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @get:Rule(order = 0) val env = StubRule()
    // Keys must match test method names exactly. A test that is not in the map runs no setup.
    @get:Rule(order = 1) val saved = SetupRule(mapOf(
        "trainsThenWaitsForTheCooldownAndEvolves" to { PetStore.save(ctx, pet(level = 4, exp = 210)) },
        "opensItsBoxes" to { PetStore.save(ctx, pet(boxes = 3)) },
    ))
    // Order 2 makes the activity start after SetupRule has saved the pet.
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun text(s: String) = rule.onNodeWithText(s)

    // No pet is seeded here. The expected message says the device chip is not in the data, so the
    // hatch falls back to an ordinary fox.
    @Test fun hatchesFromTheDeviceChipAndComesBackAtStart() {
        text("孵化桌宠").performClick()
        text("孵化出「小赤焰狐」！芯片未收录，先给你一只普通灵狐").assertExists()
        // recreate rebuilds the activity. Finding the pet's name afterwards shows the hatched pet
        // was saved and loaded again at start.
        rule.activityRule.scenario.recreate()
        text("小赤焰狐").performClick()                                   // the header collar opens the panel
        // Power is read back from the store instead of being written into the test, because it
        // depends on the chip the pet hatched from.
        text("灵狐族幼崽 · 幼崽 · 战力 ${PetStore.loadRaw(ctx)!!.power}").assertExists()
        text("🦊 灵狐族 · 全属性均衡成长").assertExists()
    }

    // The seeded pet is Lv.4 with 210 exp. One training is expected to reach Lv.5, evolve to the
    // next stage and grant one box. A second press inside the hour must then show the full
    // one-hour wait.
    @Test fun trainsThenWaitsForTheCooldownAndEvolves() {
        text("测试宠").performClick()
        text("训练").performClick()
        // substring = true because the message continues after the box count.
        rule.onNode(hasText("进化到「成长期」！，花色显现：普通，升到 Lv.5，获得 1 个成长宝箱", substring = true)).assertExists()
        assertEquals(5, PetStore.loadRaw(ctx)!!.level)
        text("训练").performClick()
        text("再等 1 小时 0 分钟就能训练了").assertExists()
        text("开宝箱 ×1").assertExists()
    }

    // The seeded pet has 3 boxes. A single press opens all of them, and the button is gone once
    // boxes reaches 0.
    @Test fun opensItsBoxes() {
        text("测试宠").performClick()
        text("开宝箱 ×3").performClick()
        text("开出 3 件道具").assertExists()
        val p = PetStore.loadRaw(ctx)!!
        assertEquals(0, p.boxes)
        assertTrue(p.power > 150)
        text("开宝箱 ×3").assertDoesNotExist()
    }

    // The second argument of train is the minutes since the last training. -1 is refused as bad
    // data, 15 leaves 45 minutes, and 0 leaves the full hour, so the cooldown is 60 minutes.
    @Test fun trainingRefusesBadIntervalsWaitsOutTheCooldownAndLevelsSeveralTimes() {
        assertEquals("数据异常，稍后再试", Pets.train(pet(), -1).message)
        assertEquals("再等 45 分钟就能训练了", Pets.train(pet(), 15).message)
        assertEquals("再等 1 小时 0 分钟就能训练了", Pets.train(pet(), 0).message)
        // Scripted ints of 0 keep every roll at its minimum. The two level-ups explain the two
        // boxes asserted below.
        val r = Pets.train(pet(exp = 300), 60, Scripted(ints = listOf(0, 0)))   // +12 exp: 312 -> Lv.3 with 72 left
        val p = r.pet!!
        assertEquals(Triple(3, 72, 2), Triple(p.level, p.exp, p.boxes))
        assertEquals(50 + 2 * 2 + 1, p.atk)                                   // two FOX level gains and a scrap of 1 on ATK
        assertEquals(1, p.itemsGot)
        assertTrue(r.message, r.message.startsWith("升到 Lv.3，获得 2 个成长宝箱"))
        // Lv.11 with 500 exp reaches Lv.12, which is the ADULT stage. The message is expected to
        // lead with the evolution.
        val adult = Pets.train(pet(level = 11, exp = 500), 60, Scripted(ints = listOf(0))).message
        assertTrue(adult, adult.startsWith("进化到「成年期」！，长成完全体"))
    }

    // The expected chip-to-species mapping: Qualcomm gives DRAGON, Intel GOLEM, Apple A-series
    // PHANTOM, Apple M-series TITAN, AMD with 24 cores TITAN, AMD with 6 cores DRAGON, Ampere
    // server BEAR, and no chip gives a FOX.
    @Test fun bornPicksTheSpeciesAndItsMultipliersFromTheChip() {
        val profile = DeviceProfile("B", "M", "", "", 35, null, 8.0, 128.0, "", 6.0, 400)
        fun born(c: Cpu?) = Pets.born(c, profile, "owner")
        val snap = cpu("Snapdragon X", brand = "Qualcomm", raw = "arm")
        val intel = cpu("Core X", brand = "Intel")
        val apple = cpu("Apple A17 Pro", brand = "Apple", raw = "arm")
        assertEquals(PetSpecies.DRAGON, born(snap).species)
        // bornBase with FOX serves as the unscaled baseline, and the species bonus is ×1.2
        // truncated by toInt. For example, a base of 83 gives 99.6, which becomes 99.
        assertEquals((Pets.bornBase(snap, PetSpecies.FOX).first * 1.2).toInt(), born(snap).atk)
        assertEquals(PetSpecies.GOLEM, born(intel).species)
        assertEquals(PetSpecies.PHANTOM, born(apple).species)
        assertEquals((Pets.bornBase(apple, PetSpecies.FOX).third * 1.2).toInt(), born(apple).spd)
        assertEquals(PetSpecies.TITAN, born(cpu("M3", brand = "Apple", raw = "arm")).species)
        assertEquals(PetSpecies.TITAN, born(cpu("TR", brand = "AMD", cores = "24/48")).species)
        assertEquals(PetSpecies.DRAGON, born(cpu("R5", brand = "AMD", cores = "6/12")).species)
        assertEquals(PetSpecies.BEAR, born(cpu("Altra", brand = "Ampere", raw = "arm", group = "server")).species)
        born(null).let { assertEquals(PetSpecies.FOX to "小赤焰狐", it.species to it.name); assertEquals("owner", it.ownerName) }
        assertEquals("Core X", born(intel).chipName)
    }

    @Test fun theStoreRoundTripsMigratesOldFormulasAndRetriesUnknownChips() {
        val p = pet(level = 6, atk = 90, chipKey = "K", chipName = "Mig Chip").copy(lastTrainAt = "2026-01-01T00:00:00", pkFoes = "a:1")
        PetStore.save(ctx, p)
        assertEquals(p, PetStore.loadRaw(ctx))
        val prefs = ctx.getSharedPreferences("pet_store", Context.MODE_PRIVATE)
        // Setting formula_ver to 1 marks the saved pet as computed with an older formula.
        prefs.edit().putInt("formula_ver", 1).commit()
        // The empty database does not know chip "Mig Chip", so load returns the save unchanged and
        // leaves the version at 1, which makes it try again on a later load.
        assertEquals(p, PetStore.load(ctx, db()))                              // chip unknown: old save back, retried later
        assertEquals(1, prefs.getInt("formula_ver", 0))
        val chip = cpu("Mig Chip", prod = 7000, st = 1880)
        val migrated = PetStore.load(ctx, db(listOf(chip)))!!
        val leg = Pets.legacyBaseline(chip); val nb = Pets.bornBase(chip, PetSpecies.FOX)
        // The migrated ATK is the new base, plus 2 for each of the 5 level-ups from Lv.1 to Lv.6,
        // plus whatever the old ATK had above its legacy base and level gains, floored at 0. For
        // example, a legacy base of 70 leaves 90 − 70 − 10 = 10 extra.
        assertEquals(nb.first + 2 * 5 + (90 - leg.first - 2 * 5).coerceAtLeast(0), migrated.atk)
        assertEquals(PetStore.FORMULA_VER, prefs.getInt("formula_ver", 0))
        // The version is now current, so a later load without the chip keeps the migrated stats
        // instead of keeping the pet unchanged for a retry.
        assertEquals(migrated, PetStore.load(ctx, db()))                      // migrated once
    }

    // Stamps are written in UTC, so the parse must read them as UTC to get the right minute count.
    @Test fun minutesSinceTrainParsesUtcStamps() {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun ago(min: Long) = f.format(Date(System.currentTimeMillis() - min * 60_000))
        // A pet that has never trained, or one whose stamp cannot be parsed, counts as
        // Int.MAX_VALUE minutes, so its cooldown is always over.
        assertEquals(Int.MAX_VALUE, PetStore.minutesSinceTrain(pet()))
        assertEquals(Int.MAX_VALUE, PetStore.minutesSinceTrain(pet().copy(lastTrainAt = "yesterday")))
        // Trailing milliseconds and a Z suffix are accepted.
        assertEquals(90, PetStore.minutesSinceTrain(pet().copy(lastTrainAt = ago(90) + ".123Z")))
        // A stamp 30 minutes in the future gives 0, not a negative count.
        assertEquals(0, PetStore.minutesSinceTrain(pet().copy(lastTrainAt = ago(-30))))
    }

    @Test fun boxesRollOriginFirstThenByWeight() {
        // The first double decides whether the box gives an origin item; 0.005 does. The int then
        // picks which origin item it is.
        assertEquals("赤霄断罪", Items.openBox(Scripted(listOf(0.005), listOf(0))).name)
        // 0.5 skips the origin roll. 99 rolls the rarity and 3 picks the item within that rarity.
        Items.openBox(Scripted(listOf(0.5), listOf(99, 3))).let { assertEquals(ItemRarity.LEGEND to "创世之种", it.rarity to it.name) }
        // 44 and 45 fix the COMMON/FINE boundary. 75 and 90 only sample the RARE and EPIC bands.
        assertEquals(listOf(ItemRarity.COMMON, ItemRarity.FINE, ItemRarity.RARE, ItemRarity.EPIC),
            listOf(44, 45, 75, 90).map { ItemRarity.roll(Scripted(ints = listOf(it))) })
        val origin = Items.openBox(Scripted(listOf(0.0), listOf(2)))
        val fine = Items.openBox(Scripted(listOf(0.5), listOf(50, 3)))
        // 175 = 50 + 120 from the origin item's speed + 5 from the fine item, which also gives the
        // +5 to ATK and DEF. Only the origin item counts as red.
        Items.applyAll(pet(), listOf(origin, fine)).let {
            assertEquals(1, it.redItems)
            assertEquals(Triple(55, 55, 175), Triple(it.atk, it.def, it.spd))
        }
        assertEquals("速度 +120  双倍攻击 +6%", origin.effectText)
        assertEquals(0.3, Pets.redDoubleChance(9), 1e-9)
    }

    // assertSame holds only if PetVariants.of returns the same instance for an equal chip (here a
    // copy), not just an equal value.
    @Test fun derivedValuesAndStableVariants() {
        val chip = cpu("Stable", brand = "Intel")
        assertSame(PetVariants.of(chip, PetSpecies.GOLEM), PetVariants.of(chip.copy(), PetSpecies.GOLEM))
        assertEquals("赤焰狐", PetVariants.of(null, PetSpecies.FOX).name)
        assertEquals(PetStage.ADULT, pet(level = 12).stage)
        // Lv.3 is 2 levels away from the next stage, which starts at Lv.5. At Lv.20 the result is
        // 0.
        assertEquals(2, pet(level = 3).levelsToNextStage)
        assertEquals(0, pet(level = 20).levelsToNextStage)
        // 90 exp at Lv.3 is half the bar, so that level needs 180. An overflow such as 500 is
        // capped at 1.
        assertEquals(0.5f, pet(level = 3, exp = 90).expPct)
        assertEquals(1f, pet(level = 3, exp = 500).expPct)
        assertEquals(listOf("史诗", "普通", "幼崽"), listOf(650, 449, 279).map { pet(atk = it, def = 0, spd = 0).grade })
        assertEquals("灵狐族幼崽", pet().titleWithStage)
    }

    // PetPos.load gives null when nothing is saved and again after clear. A saved Offset comes
    // back equal.
    @Test fun petPositionIsSavedLoadedAndCleared() {
        assertNull(PetPos.load(ctx))
        PetPos.save(ctx, Offset(0.25f, 0.75f))
        assertEquals(Offset(0.25f, 0.75f), PetPos.load(ctx))
        PetPos.clear(ctx)
        assertNull(PetPos.load(ctx))
    }
}
