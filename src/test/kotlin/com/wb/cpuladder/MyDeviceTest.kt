/*
 * Tests the "my device" page and the detection behind it under Robolectric. DeviceRule sets the
 * Build model, brand and device, and a fixed set of SoC-related system properties, before each
 * test; a test can get its own values through setups, keyed by method name. redetect reuses
 * before() to change those values mid-test, so detectChip can be run repeatedly against small
 * databases from TestData. Further tests check lookup passes, platform-code matching, model
 * aliases, snapping RAM and storage to nominal sizes, profile fallbacks and the verdict for phone
 * versus desktop chips.
 */
package com.wb.cpuladder

import android.os.Build
import androidx.compose.ui.test.hasSetTextAction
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
import org.junit.rules.ExternalResource
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

/** Sets the device's Build fields and system properties before the activity starts (per test method, from [setups]). */
class DeviceRule(private val setups: Map<String, Pair<String, Map<String, String>>> = emptyMap()) : ExternalResource() {
    /**
     * Model used by every test that has no entry in setups.
     */
    var model = "ZZ-1"
    var props: Map<String, String> = emptyMap()

    override fun apply(base: Statement, description: Description): Statement {
        // apply runs before the test with the method name known, so a matching entry replaces
        // model and props before before() reads them.
        setups[description.methodName]?.let { (m, p) -> model = m; props = p }
        return super.apply(base, description)
    }

    /**
     * Made public so redetect can call it during a test. Every listed property is overridden, with
     * "" for the ones absent from props, so values from an earlier call never linger.
     */
    public override fun before() {
        ShadowBuild.setModel(model); ShadowBuild.setBrand("xiaomi"); ShadowBuild.setDevice("zz")
        for (k in listOf("ro.soc.model", "ro.board.platform", "ro.hardware", "ro.product.board", "ro.soc.manufacturer",
            "ro.board.vendor", "ro.product.marketname", "ro.product.odm.model")) ShadowSystemProperties.override(k, props[k] ?: "")
    }
}

/** "我的设备" through MainActivity for a known and an unknown phone, then detection and verdict rules. */
@RunWith(AndroidJUnit4::class)
class MyDeviceTest {
    @get:Rule(order = 0) val env = StubRule()
    /**
     * Only the known-phone test gets a real model code and SoC properties. The others keep ZZ-1
     * with all properties blank, which makes up the unknown-device case.
     */
    @get:Rule(order = 1) val device = DeviceRule(mapOf("aKnownPhoneGetsItsSpecsChipAndMobileVerdict" to
        ("23127PN0CC" to mapOf("ro.soc.model" to "SM8650", "ro.soc.manufacturer" to "Qualcomm"))))
    /**
     * Order 2 launches the activity after DeviceRule has set the device, so detection at start
     * sees these values.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun text(s: String) = rule.onNodeWithText(s)

    private fun redetect(model: String, vararg props: Pair<String, String>) {
        // Replaces the rule's fields and applies them again, so only the properties passed here
        // are set.
        device.model = model; device.props = props.toMap(); device.before()
    }

    @Test fun aKnownPhoneGetsItsSpecsChipAndMobileVerdict() {
        text("我的设备").performClick()
        text("这台手机什么水平").assertExists()
        text("旗舰级手机，当前第一梯队").assertExists()
        text("官方公开参数").assertExists()
        text("Xiaomi 14").assertExists()
        text("精确匹配").assertExists()
        // The source line names the platform code read and the chip it resolved to.
        text("平台匹配 SM8650 → Snapdragon 8 Gen 3").assertExists()
        // The counterpart button puts the x86 chip of the same tier into the search box and opens
        // its card.
        text("同档 x86 对应").performClick()
        rule.onNode(hasSetTextAction() and hasText("Core i5-12400")).assertExists()
        text("单核 2400 · 多核 9800 · 6/12 核/线程 · 2022 年").assertExists()
    }

    @Test fun anUnknownDeviceGetsTheUnlistedCardAndSystemValues() {
        text("我的设备").performClick()
        text("这台电脑什么水平").assertExists()
        // With a placeholder model and no properties, no chip is found, and the card says it is
        // not in the ladder yet.
        text("识别到 未知芯片，但天梯库里还没有这颗芯片").assertExists()
        // Values read from the system are shown in place of published specs.
        text("系统读取值").assertExists()
        text("同档 x86 对应").assertDoesNotExist()
    }

    @Test fun detectChipRunsItsPassesInOrder() {
        val g3 = cpu("Snapdragon 8 Gen 3", raw = "arm", group = "mobile")
        val g99 = cpu("Helio G99", raw = "arm", group = "mobile", mt = 2000)
        val g88 = cpu("Helio G88", raw = "arm", group = "mobile", mt = 1800)
        val fuzzy = cpu("Foo", raw = "arm", keys = listOf("xyz123"))
        val d = db(listOf(g3, g99, g88, fuzzy), platformMap = mapOf("qcx1234" to "Helio G88"))
        // Each call resets every property and then sets only those given, so no pass is helped by
        // an earlier call.
        fun detect(vararg props: Pair<String, String>): DeviceChip { redetect("ZZ-1", *props); return detectChip(d) }

        // Level 5 is a direct platform hit, and socModel keeps the property as read.
        detect("ro.soc.model" to "SM8650").let { assertSame(g3, it.chip); assertEquals(5, it.level); assertEquals("SM8650", it.socModel) }
        assertEquals(5, detect("ro.soc.model" to "SM-8650").level)                    // second try without hyphens
        // A board-platform codename alone also reaches level 5.
        assertEquals(5, detect("ro.board.platform" to "pineapple").level)
        detect("ro.soc.model" to "QCX1234-AB").let { assertSame(g88, it.chip); assertEquals(4, it.level) }   // data pack's map, by prefix
        detect("ro.hardware" to "g99").let { assertSame(g99, it.chip); assertEquals(4, it.level) }           // direct name
        detect("ro.soc.model" to "Helio X30").let { assertSame(g99, it.chip); assertEquals(3, it.level) }   // family prefix, highest mt
        detect("ro.soc.model" to "XYZ12").let { assertSame(fuzzy, it.chip); assertEquals(2, it.level) }      // fuzzy search on keys
        // With nothing to read, no chip is found, the name falls back to the unknown-chip label,
        // and the level drops to 1.
        detect().let { assertNull(it.chip); assertEquals("未知芯片", it.chipName); assertEquals(1, it.level) }
        // For an unmatched code, the manufacturer alias is shown as the brand name, with the raw
        // code as the codename.
        assertEquals("Qualcomm 未收录平台（代号 qwerty）", detect("ro.soc.model" to "qwerty", "ro.soc.manufacturer" to "QCOM").chipName)
        // A code that reads like a model name is upper-cased and prefixed with the capitalised
        // manufacturer.
        assertEquals("Samsung ZZ-9", detect("ro.soc.model" to "zz-9", "ro.soc.manufacturer" to "samsung").chipName)
    }

    @Test fun clockOverrideActsOnlyWhenBothChipsAreListed() {
        val d9400 = cpu("Dimensity 9400", raw = "arm")
        val d9500 = cpu("Dimensity 9500", raw = "arm")
        redetect("ZZ-1", "ro.soc.model" to "mt6991")
        // With only one of the pair in the database, the platform mapping is used as it is.
        assertEquals("平台匹配 mt6991 → Dimensity 9400", detectChip(db(listOf(d9400))).source)
        // with both listed the platform code is checked against the big-core clock, whatever this machine's is
        val both = detectChip(db(listOf(d9400, d9500)))
        // The source mentions the clock whenever the override is weighed.
        assertTrue(both.source, "主频" in both.source)
        assertEquals(if ("判定为 Dimensity 9500" in both.source) d9500 else d9400, both.chip)
        assertEquals(5, both.level)
    }

    @Test fun findByNameAndFindDeviceTryTheirPassesInOrder() {
        val a = cpu("Snapdragon 8 Gen 3"); val b = cpu("Tensor G3")
        val d = db(listOf(a, b))
        // The exact pass ignores case.
        assertSame(a, findByName(d, "snapdragon 8 gen 3"))
        assertSame(a, findByName(d, "Snapdragon 8 G"))             // db name starts with the key
        assertSame(b, findByName(d, "Tensor G3 Pro"))              // key starts with the db name
        assertSame(b, findByName(d, "sor g"))                      // db name contains the key
        // A key made only of hyphens finds nothing in any pass.
        assertNull(findByName(d, "--"))

        val mi = Device("Xiaomi 14", "Xiaomi", 2023, 12, 256, 6.36, 1200, 2670, 120, 90, 4610, "", listOf("xiaomi14"))
        val pro = Device("Xiaomi 14 Pro", "Xiaomi", 2023, 16, 512, 6.73, 1440, 3200, 120, 120, 4880, "", listOf("xiaomi14pro", "mi14p"))
        val phones = db(devices = listOf(mi, pro))
        // An empty first argument still finds the device by the second.
        assertSame(pro, phones.findDevice("", "Xiaomi 14 Pro"))
        assertSame(mi, phones.findDevice("Xiaomi 14 全网通版"))                     // edition suffix stripped
        assertSame(pro, phones.findDevice("新款 Xiaomi 14 Pro 限定"))                 // longest contained key
        assertSame(pro, phones.findDevice("omi14p"))                                  // query inside a key
        assertNull(phones.findDevice("mi14"))                                         // too short for the last pass
        assertEquals("xiaomi14", CpuDb.stripEditionSuffix("xiaomi14卫星通信版"))
        assertEquals("p9国行", CpuDb.stripEditionSuffix("p9国行"))                     // at least four characters stay
        // normalize lower-cases, drops spaces and spells + as plus.
        assertEquals("mate60proplus", CpuDb.normalize("Mate 60 Pro+"))
    }

    @Test fun platformOfPrefersExactThenLongestPrefixOfFivePlus() {
        // Keys are an exact code, a five-character prefix and a four-character prefix.
        val d = db(platformMap = mapOf("sm8650" to "A", "sm865" to "B", "sm86" to "C", "mt6989" to "D"))
        assertEquals("A", d.platformOf("SM8650"))
        assertEquals("A", d.platformOf("SM8650-AB"))
        // sm8659 has no exact key, and sm865 is the longest key of five or more characters that
        // prefixes it.
        assertEquals("B", d.platformOf("sm8659"))
        assertNull(d.platformOf("sm8612"))                       // keys under five characters never match by prefix
        // An empty platform map gives null.
        assertNull(db().platformOf("sm8650"))
    }

    @Test fun aliasLookupSkipsShortCodesAndTheFirstLineWins() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The alias table gives the market name for this model code.
        assertEquals("Galaxy S24 Ultra", DeviceAlias.lookup(ctx, "SM-S9280")?.market)
        // A code as short as K30 is not looked up.
        assertNull(DeviceAlias.lookup(ctx, "K30"))
        // With an unknown first code, the second one is still tried.
        assertEquals("Xiaomi 14", DeviceAlias.lookup(ctx, "none", "23127PN0CC")?.market)
    }

    @Test fun nominalSizesSnapToTiersAtTheirEdges() {
        // RAM snaps to a tier only near it: 7.6 and 8.5 give 8, while 8.51 and 10.0 fall between
        // tiers and give 0.
        assertEquals(listOf(8, 0, 16, 0, 8, 0), listOf(7.6, 10.0, 16.3, 0.0, 8.5, 8.51).map { nominalRam(it) })
        // Storage works the same way: 238.4 gives 256 and 72.0 gives 64, while 72.1 and 100.0 give
        // 0.
        assertEquals(listOf(256, 0, 64, 0), listOf(238.4, 100.0, 72.0, 72.1).map { nominalStorage(it) })
        // 1024 GB is labelled in terabytes.
        assertEquals(listOf("1TB", "512GB"), listOf(1024, 512).map { storageLabel(it) })
    }

    @Test fun profileFallsBackFromSpecToSystemValues() {
        fun profile(spec: Device?, market: String = "", cloud: String? = null, ram: Double = 0.0, rom: Double = 0.0) =
            DeviceProfile("Xiaomi", "ZZ-1", market, "Android 15", 35, spec, ram, rom, "1080 × 2400", 6.7, 420, cloud)
        val spec = Device("Xiaomi 14", "Xiaomi", 2023, 12, 256, 6.36, 1200, 2670, 120, 90, 4610, "", emptyList())
        // A matched spec's name wins over the market name.
        assertEquals("Xiaomi 14", profile(spec, "Market").displayName)
        // Without a spec, the market name wins over the cloud name.
        assertEquals("Market", profile(null, "Market", "Cloud").displayName)
        assertEquals("Cloud", profile(null, "", "Cloud").displayName)
        // A blank cloud name is ignored, leaving brand plus model.
        assertEquals("Xiaomi ZZ-1", profile(null, "", " ").displayName)
        // RAM read from the system replaces the spec's 12 GB once snapped, so 7.6 shows as 8GB.
        assertEquals("8GB + 256GB", profile(spec, ram = 7.6).memText)
        // 990 GB read from the system snaps to 1TB in place of the spec's 256GB.
        assertEquals("12GB + 1TB", profile(spec, rom = 990.0).memText)
        assertEquals("256GB 存储", profile(null, rom = 238.4).memText)
        // With no spec and nothing read, the text says the value was not read.
        assertEquals("未读到", profile(null).memText)
        // RAM that fits no tier is shown raw, with one decimal and a system-visible note.
        assertEquals("10.0 GB（系统可见）", profile(null, ram = 10.0).ramText)
    }

    @Test fun verdictOfTellsMobileFromDesktopChips() {
        val phone = cpu("Phone", prod = 7000, raw = "arm", group = "mobile", armTier = "S", armRank = 1, year = 2023)
        val phone2 = cpu("Phone2", prod = 3000, raw = "arm", group = "mobile", armTier = "B", armRank = 2)
        val desk = cpu("Desk", prod = 9000, prodTier = "A")
        val d = db(listOf(phone, phone2, desk))
        val p = DeviceProfile("B", "M", "", "", 35, null, 12.0, 256.0, "", 6.0, 400)
        // Wraps c in a DeviceChip, with X1 as the name when there is no chip.
        fun chip(c: Cpu?) = DeviceChip("SOC", "V", c?.name ?: "X1", c, "arm64-v8a", 8, 3000, 5, "")
        verdictOf(d, chip(phone2), p).let {
            assertEquals("这台手机什么水平", it.cardTitle)
            // The phone pool holds Phone and Phone2, so Phone2 is 2 of 2 and at the 50th
            // percentile, while rankAll counts all three chips.
            assertEquals(2 to 2, it.rankCurrent to it.rankTotal)          // ranked within the phone pool
            assertEquals(3, it.rankAll)
            assertEquals(50.0, it.percentile, 0.01)
        }
        verdictOf(d, chip(desk), p).let {
            assertEquals("这台电脑什么水平", it.cardTitle)
            assertEquals("A", it.tierId)
            // A desktop chip is ranked among the three chips and takes its production tier.
            assertEquals(1 to 3, it.rankCurrent to it.rankTotal)
            assertEquals(4, it.yearsOld)
        }
        // Without a chip, the verdict has no chip and names its tier as not listed.
        verdictOf(d, chip(null), p).let { assertEquals(false to "未收录", it.hasChip to it.tierName) }
    }
}
