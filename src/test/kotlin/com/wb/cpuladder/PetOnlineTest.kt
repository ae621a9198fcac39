/*
 * Tests the pet's cloud sync, rehatch, device book, inheritance and PK fights through
 * MainActivity, using the server that TestEnv.api reaches, and then the rules in Pets and Devices
 * directly. SetupRule runs a block named after each test before the activity starts, so local and
 * cloud pets are in place when the app first loads. signedIn registers a user and stores the token
 * and name in the cloud preferences, as an earlier session would. cloudVer reads the server's pet
 * version, and the tests compare it with PetStore.cloudVer to see a sync finish. Battles and
 * damage use Scripted draws, so every roll is fixed.
 */
package com.wb.cpuladder

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.wb.cpuladder.TestData.cpu
import com.wb.cpuladder.TestData.db
import com.wb.cpuladder.TestEnv.api
import com.wb.cpuladder.TestEnv.newUser
import com.wb.cpuladder.TestEnv.register
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The pet's cloud copy, rehatch, device book, inheritance and PK through MainActivity, then their rules. */
@RunWith(AndroidJUnit4::class)
class PetOnlineTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance per test, so me and token belong to one test.
     */
    private val me = newUser("pet")
    private lateinit var token: String

    /** Signed in at start, as after an earlier session. */
    private fun signedIn() {
        token = register(me)
        // commit writes synchronously, so the activity launched afterwards finds the session.
        ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit().putString("token", token).putString("user", me).commit()
    }
    /**
     * Uploads a pet under the given token, which defaults to this test's user.
     */
    private fun cloudPet(p: Pet, t: String = token) = api("PUT", "/api/pet", PetStore.toJson(p).toString(), t)
    private fun cloudVer() = JSONObject(api("GET", "/api/pet", token = token)).getLong("ver")
    /**
     * A second device record with a high score, used in the device book and as the template for
     * records in the rule tests.
     */
    private val other = Devices.DeviceRec("xiaomi|other", "Other Phone", "Qualcomm Snapdragon 8 Elite", "Snapdragon 8 Elite", "Qualcomm", 9500, 3000, 8, 12.0)

    @get:Rule(order = 0) val env = StubRule()
    /**
     * Order 1 runs each block after env and before the activity starts; keys must match test
     * method names exactly.
     */
    @get:Rule(order = 1) val setup = SetupRule(mapOf(
        "uploadsTheLocalPetOnceAndSyncsEachChange" to { PetStore.save(ctx, pet(name = "本地宠")) },
        "offersANewerCloudPetAndUsesItOnRequest" to { signedIn(); PetStore.save(ctx, pet(name = "本地宠")); cloudPet(pet(level = 7, name = "云宠")) },
        "takesTheCloudPetWhenThereIsNoLocalOne" to { signedIn(); cloudPet(pet(level = 7, name = "云宠")) },
        "rehatchClearsTheLocalAndCloudPet" to { signedIn(); PetStore.save(ctx, pet(name = "本地宠")) },
        "theDeviceBookGivesResonanceAndOffersInheritance" to {
            signedIn()
            val g1 = CpuDb.load(ctx).cpu("Qualcomm Snapdragon 8 Gen 1")
            // A local pet born from a bundled chip at level 5, so the book's other device has a
            // chip to be compared with for inheritance.
            PetStore.save(ctx, Pets.born(g1, DeviceProfile("B", "M", "", "", 35, null, 12.0, 256.0, "", 6.0, 400), "").copy(level = 5, name = "本地宠"))
            // Puts the other device into this user's book on the server.
            api("POST", "/api/devices", Devices.toJson(listOf(other)), token)
        },
        "fightsAnotherPlayersPet" to {
            signedIn(); PetStore.save(ctx, pet(name = "本地宠"))
            // The rival's pet is uploaded under the rival's own token.
            val rival = newUser("rival"); cloudPet(pet(level = 3, name = "对手宠"), register(rival))
        },
    ))
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun text(s: String) = rule.onNodeWithText(s)

    @Test fun uploadsTheLocalPetOnceAndSyncsEachChange() {
        // This test registers its own user but signs in through the UI, so no session exists at
        // start.
        val user = newUser("up"); token = register(user, "pw")
        text("登录 / 注册").performClick()
        rule.onNode(hasSetTextAction() and hasText("用户名")).performTextInput(user)
        rule.onNode(hasSetTextAction() and hasText("密码")).performTextInput("pw")
        text("立即登录").performClick()
        // Signing in uploads the local pet once, giving version 1 on both the server and the
        // device.
        rule.waitUntil(10_000) { cloudVer() == 1L && PetStore.cloudVer(ctx) == 1L }
        assertEquals("本地宠", JSONObject(api("GET", "/api/pet", token = token)).getJSONObject("pet").getString("name"))
        text("返回天梯榜").performClick()
        text("本地宠").performClick()
        text("训练").performClick()
        // Training changes the pet, and the change is synced, bringing both versions to 2.
        rule.waitUntil(10_000) { cloudVer() == 2L && PetStore.cloudVer(ctx) == 2L }
    }

    @Test fun offersANewerCloudPetAndUsesItOnRequest() {
        // While a local pet exists, the newer cloud pet is offered rather than taken.
        rule.waitForText("云端有一只更新的桌宠「云宠」Lv.7，和这台设备上的不一样")
        text("用云端的").performClick()
        text("已改用云端「云宠」").assertExists()
        assertEquals("云宠", PetStore.loadRaw(ctx)!!.name)
        // Taking the cloud pet is synced back as well, so the version becomes 2.
        rule.waitUntil(10_000) { PetStore.cloudVer(ctx) == 2L }
    }

    @Test fun takesTheCloudPetWhenThereIsNoLocalOne() {
        // With no local pet, the cloud pet is taken without asking, and its version 1 is kept
        // locally.
        rule.waitForText("已从云端取回「云宠」")
        assertEquals(7, PetStore.loadRaw(ctx)!!.level)
        assertEquals(1L, PetStore.cloudVer(ctx))
    }

    @Test fun rehatchClearsTheLocalAndCloudPet() {
        rule.waitUntil(10_000) { cloudVer() == 1L }                      // the local pet reached the cloud
        text("本地宠").performClick()
        text("重孵").performClick()
        text("确认重孵").performClick()
        text("已放弃旧桌宠，可以重新孵化了").assertExists()
        // Rehatch removes the local pet at once, while the cloud copy is cleared later, hence the
        // wait.
        assertNull(PetStore.loadRaw(ctx))
        rule.waitUntil(10_000) { JSONObject(api("GET", "/api/pet", token = token)).isNull("pet") }
        text("孵化桌宠").performClick()
        // Hatching again creates a new pet with the name hatching gives on this device.
        assertEquals("小赤焰狐", PetStore.loadRaw(ctx)!!.name)
    }

    @Test fun theDeviceBookGivesResonanceAndOffersInheritance() {
        val saved = PetStore.loadRaw(ctx)!!
        text("本地宠").performClick()
        // The book line for the other device shows its chip, score and a resonance of 11.
        rule.waitForText("Other Phone · Snapdragon 8 Elite · 9500 分 · 共鸣 11")
        text("设备书 · 共鸣 +17").assertExists()
        // Resonance adds 17 to the power shown.
        rule.onNode(hasText("战力 ${saved.power + 17}", substring = true)).assertExists()
        assertEquals(saved, PetStore.loadRaw(ctx))                          // resonance is shown, not saved
        rule.onNode(hasText("同族升血统：", substring = true)).assertExists()
        text("继承到 Other Phone").performClick()
        assertEquals("Snapdragon 8 Elite", PetStore.loadRaw(ctx)!!.chipName)
        // Inheriting records the target device's score under the old chip's name, which is what
        // later sets a floor in bestInherit.
        assertEquals(9500, Devices.loadInheritScores(ctx)["Qualcomm Snapdragon 8 Gen 1"])
        // Once inherited, the offer is gone.
        text("继承到 Other Phone").assertDoesNotExist()
    }

    @Test fun fightsAnotherPlayersPet() {
        rule.waitUntil(10_000) { cloudVer() == 1L }                      // the one-time upload came first
        text("本地宠").performClick()
        text("刷新排行").performClick()
        rule.waitForText("的「对手宠」Lv.3", substring = true)
        rule.onNode(hasText("的「对手宠」Lv.3", substring = true)).performClick()
        // The count of today's challenges against this rival starts at 0 and reaches 1 after the
        // fight.
        rule.onNode(hasText("今日已挑战 0 次", substring = true)).assertExists()
        text("开战").performClick()
        rule.onNode(hasText("经验 +", substring = true)).assertExists()
        rule.onNode(hasText("今日已挑战 1 次", substring = true)).assertExists()
        assertEquals(1, PetStore.loadRaw(ctx)!!.pkCount)
        // The fight's result is synced, so the cloud version moves past the upload's 1.
        rule.waitUntil(10_000) { cloudVer() >= 2L }
    }

    @Test fun resonanceSplitsCapsAndLeavesThePetAlone() {
        fun dev(key: String, score: Int, active: Boolean = false) = other.copy(key = key, prodScore = score, isActive = active)
        val me = dev("me", 0, active = true)
        // Two extra devices giving 33 in total split evenly as 11/11/11. With 18000 the total is
        // 34, and the extra point goes to spd.
        assertEquals(Triple(11, 11, 11), Devices.resonance(listOf(me, dev("a", 12000), dev("b", 30000))).let { Triple(it.atk, it.def, it.spd) })
        assertEquals(Triple(11, 11, 12), Devices.resonance(listOf(me, dev("a", 18000), dev("b", 30000))).let { Triple(it.atk, it.def, it.spd) })
        val many = Devices.resonance(listOf(me) + (1..20).map { dev("d$it", 60000) })
        // Twenty strong devices hit a cap of 80 on each stat.
        assertEquals(Triple(80, 80, 80), Triple(many.atk, many.def, many.spd))
        val none = Devices.resonance(listOf(me))
        // With only the active device there is no resonance, and apply returns a pet equal to the
        // one passed.
        assertFalse(none.active)
        val p = pet()
        assertEquals(p, Devices.apply(p, none))
        // Applying the 33-point resonance raises power by exactly 33.
        assertEquals(p.power + 33, Devices.apply(p, Devices.resonance(listOf(me, dev("a", 12000), dev("b", 30000)))).power)
    }

    @Test fun mergeKeepsOrderAndLastSeenAndPutsThisDeviceFirst() {
        val a = other.copy(key = "a", lastSeenAt = "t1"); val b = other.copy(key = "b", lastSeenAt = "t2")
        // The current device b comes first, then the old order, and the new key c is appended.
        val merged = Devices.merge(listOf(a, b), listOf(b.copy(name = "B2", lastSeenAt = ""), other.copy(key = "c")), b.copy(name = "B3"))
        assertEquals(listOf("b", "a", "c"), merged.map { it.key })
        // Only the current device is marked active.
        assertEquals(listOf(true, false, false), merged.map { it.isActive })
        // The current record's name wins, while its empty lastSeenAt leaves the earlier t2 in
        // place.
        assertEquals("B3" to "t2", merged[0].name to merged[0].lastSeenAt)
        Devices.saveLocal(ctx, merged)
        // Records are loaded back with the active flag cleared on all of them.
        assertEquals(merged.map { it.copy(isActive = false) }, Devices.loadLocal(ctx))
    }

    @Test fun bestInheritFiltersAndInheritKeepsSurpluses() {
        val low = cpu("Low", prod = 3000, brand = "Qualcomm", raw = "arm", st = 1200)
        val mid = cpu("Mid", prod = 6000, brand = "Qualcomm", raw = "arm", st = 1800)
        val high = cpu("High", prod = 3100, brand = "Qualcomm", raw = "arm", st = 100)   // its device scores higher, its chip is weaker
        val d = db(listOf(low, mid, high))
        fun rec(c: Cpu, active: Boolean = false, score: Int = c.prodScore) = Devices.DeviceRec(c.id, c.name, c.id, c.name, "Qualcomm", score, c.st, 8, 12.0, active)
        val profile = DeviceProfile("B", "M", "", "", 35, null, 12.0, 256.0, "", 6.0, 400)
        val p = Pets.born(low, profile, "").copy(level = 3, atk = 500)
        // Low is this device, and the other two are candidates; High's record score is raised to
        // 9000.
        val book = listOf(rec(low, true), rec(mid), rec(high, score = 9000))
        val o = Devices.bestInherit(ctx, book, p, d)!!
        assertEquals("Mid", o.target.chipName)                                // High would lower the power, so it is passed over
        assertTrue(o.delta >= 0)
        val gain = Pets.levelGainPublic(p.species)
        val oldBase = Pets.bornBase(low, p.species).first + gain.first * 2
        // Atk above the old chip's base at level 3 (two level gains) is carried onto the new
        // chip's base for the new species.
        assertEquals(500 - oldBase + Pets.bornBase(mid, o.newSpecies).first + gain.first * 2, o.preview.atk)   // surplus kept
        assertEquals("Mid" to mid.year, o.preview.chipName to o.preview.chipYear)
        assertNull(Devices.bestInherit(ctx, listOf(rec(low, true), rec(low)), p, d))                             // same chip
        Devices.markInherited(ctx, low.id, low.name, 6000)
        assertNull(Devices.bestInherit(ctx, book.take(2), p, d))                                                 // floor from inherited scores
        Devices.markInherited(ctx, low.id, low.name, 10)
        Devices.markInherited(ctx, "", "", 99)
        // Scores are kept by chip name. The later, lower 10 did not replace 6000, and the call
        // with blank id and name recorded nothing.
        assertEquals(mapOf("Low" to 6000), Devices.loadInheritScores(ctx))
        assertTrue(Devices.inheritText(o, p).startsWith("同族升血统："))
    }

    @Test fun battleMovesFirstByAFifteenPercentSpeedLeadAndEndsAfterTwelveTurns() {
        val fast = pet(spd = 116, atk = 10, def = 100, name = "A"); val slow = pet(spd = 100, atk = 10, def = 100, name = "B")
        // The draws are a 0.0 roll and a percentile of 99, which the damage test shows gives plain
        // damage with no double, crit or block.
        val r = Pets.battle(fast, slow, Scripted(listOf(0.0), listOf(99)))
        // A 16 percent speed lead is enough for A's first round to open with A's move.
        assertTrue(r.rounds.first().text.startsWith("A 出手"))
        assertEquals(24, r.rounds.size)                                          // 12 turns, minimum damage each way
        assertFalse(r.win)                                                       // a tie on HP is a loss
        assertEquals("打满回合，B 获胜（剩余 76 vs 76）", r.summary)
        // At 114 against 100, A's first round still opens with A's move.
        assertTrue(Pets.battle(pet(spd = 114, name = "A"), slow, Scripted(listOf(0.0), listOf(99))).rounds.first().text.startsWith("A 出手"))
        // With the faster A passed second, the first round opens by naming A as the one who moves
        // first.
        assertTrue(Pets.battle(slow, fast, Scripted(listOf(0.0), listOf(99))).rounds.first().text.startsWith("A 先手"))
    }

    @Test fun damageRollsDoubleThenCritThenBlock() {
        // damage(100, 80) with a 0.5 roll and a 99 draw gives a base of 56. The double (2 × 56 =
        // 112) needs a red item, the crit gives 89 and a block halves the base to 28.
        assertEquals(56 to "", Pets.damage(100, 80, Scripted(listOf(0.5), listOf(99))))
        assertEquals(112 to "（双倍攻击！）", Pets.damage(100, 80, Scripted(listOf(0.5), listOf(0)), redItems = 1))
        assertEquals(89 to "（暴击！）", Pets.damage(100, 80, Scripted(listOf(0.5), listOf(0))))
        // The first draw, 50, misses the crit, and the next draw, 0, triggers the block.
        assertEquals(28 to "（被格挡）", Pets.damage(100, 80, Scripted(listOf(0.5), listOf(50, 0))))
        // Even a hopeless attack does at least 2.
        assertEquals(2 to "", Pets.damage(1, 500, Scripted(listOf(0.0), listOf(99))))
    }

    @Test fun settleDecaysRepeatsLimitsTheDayAndResets() {
        var p = pet()
        // Each repeat win against the same foe gives less experience, and the amount is read from
        // the message.
        val gains = (1..4).map { val (np, msg) = Pets.settleAfterBattle(p, true, "rival:x"); p = np; msg.substringAfter("经验 +").takeWhile { it.isDigit() }.toInt() }
        assertEquals(listOf(30, 18, 9, 3), gains)
        assertEquals(4, Pets.foeChallengedToday(p, "rival:x"))                  // keys may hold ':'
        // Four of the daily 10 fights have been used, which leaves 6.
        assertEquals(6, Pets.pkLeftToday(p))
        val full = p.copy(pkCount = Pets.PK_DAILY_LIMIT)
        // At the limit, settling returns the pet unchanged with the used-up message.
        assertEquals(full to "今日 10 次 PK 已经用完，明天再来", Pets.settleAfterBattle(full, true, "y"))
        val yesterday = full.copy(pkDay = "2000-01-01")
        // A pkDay other than today counts no challenges against any foe.
        assertEquals(0, Pets.foeChallengedToday(yesterday, "rival:x"))
        // Settling on a new day resets the count to this one fight, and an empty foe key records
        // no foe.
        Pets.settleAfterBattle(yesterday, false, "").first.let { assertEquals(1 to "", it.pkCount to it.pkFoes) }
        // Malformed entries in pkFoes are skipped, so only a:1 counts for a.
        assertEquals(1, Pets.foeChallengedToday(pet().copy(pkDay = Pets.todayKey(), pkFoes = "a:1,bad,:3,b:x"), "a"))
    }

    @Test fun winChanceIsClampedAndRankingComparesLevelWinsThenPower() {
        // winChance is clamped to the range 3 to 97 percent.
        assertEquals(97, Pets.winChance(pet(atk = 900, spd = 900), pet(atk = 1, def = 1, spd = 1)))
        assertEquals(3, Pets.winChance(pet(atk = 1, def = 1, spd = 1), pet(atk = 900, spd = 900)))
        val a = pet(level = 5, name = "a"); val b = pet(level = 5, name = "b").copy(wins = 2)
        val c = pet(level = 5, atk = 99, name = "c").copy(wins = 2); val d = pet(level = 9, name = "d")
        // The innermost comparator decides first. Level puts d on top, wins put b and c above a,
        // and power breaks the tie for c.
        assertEquals(listOf("d", "c", "b", "a"), listOf(a, b, c, d).sortedWith(PowerThenDescending(WinsThenDescending(LevelDescending()))).map { it.name })
        // PowerDescending alone puts the stronger c before a.
        assertTrue(PowerDescending().compare(c, a) < 0)
    }
}
