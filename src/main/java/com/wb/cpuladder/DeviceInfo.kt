/*
 * Identifies the device's chip and hardware profile from Android system properties, /proc/cpuinfo
 * and the cpufreq sysfs files, then matches them against a CpuDb. detectChip tries a fixed
 * sequence of strategies and records a confidence level from 5 down to 1, which levelText and
 * levelColor turn into a label and a colour. Most steps run only while no Cpu has been found. Step
 * 3 is the exception: it can replace an earlier match. findByName is the name matcher shared by
 * every chip lookup. detectProfile separately gathers raw RAM, storage, screen and market-name
 * values and looks up a device spec. nominalRam and nominalStorage round the raw capacities to
 * retail tiers.
 */
package com.wb.cpuladder

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.WindowManager
import java.io.File

/**
 * Keys are lowercase platform codes or codenames that detectChip looks up as-is and with hyphens
 * removed. Values go through findByName, so a value only needs to resolve there; exact equality
 * with a database name is not required.
 */
private val SOC_ALIAS: Map<String, String> = mapOf(
  "mt6997" to "Dimensity 9600 Pro", "mt6997z" to "Dimensity 9600 Pro",
  "mt6995" to "Dimensity 9600", "mt6995z" to "Dimensity 9600",
  "mt6995m" to "Dimensity 9600M",
  "mt6993" to "Dimensity 9500", "mt6993z" to "Dimensity 9500",
  "mt6991" to "Dimensity 9400", "mt6991z" to "Dimensity 9400", "mt6991w" to "Dimensity 9400",
  "mt6989" to "Dimensity 9300",
  "mt6987" to "Dimensity 9200", "mt6985" to "Dimensity 9200",
  "mt6983" to "Dimensity 9000",
  "mt6897" to "Dimensity 8300", "mt6896" to "Dimensity 8200", "mt6895" to "Dimensity 8200",
  "mt6893" to "Dimensity 1200", "mt6891" to "Dimensity 1100", "mt6879" to "Dimensity 8020",
  "mt6877" to "Dimensity 900", "mt6873" to "Dimensity 800", "mt6833" to "Dimensity 700",
  "mt6835" to "Dimensity 6100+", "mt6833p" to "Dimensity 810",
  "mt6789" to "Helio G99", "mt6785" to "Helio G95", "mt6781" to "Helio G96",
  "mt6769" to "Helio G88", "mt6768" to "Helio G85", "mt6765" to "MT6765",
  "mt6762" to "Helio P22", "mt6853" to "Dimensity 720", "mt6855" to "Dimensity 930",
  "mt8195" to "MT8195", "mt8183" to "MT8183", "mt8186" to "MT8186",
  "mt8390" to "Kompanio 1380", "mt8788" to "MT8788", "mt8666" to "MT8666",
  "mt2712" to "MT2712", "mt9669" to "MT9669", "mt9652" to "MT9652",
  "mt5895" to "MT5895", "mt8695" to "MT8695",
  "sm8975" to "Snapdragon 8 Elite Extreme Gen 6",
  "sm8950" to "Snapdragon 8 Elite Gen 6",
  "sm8850" to "Snapdragon 8 Elite Gen 5",
  "sm8850p" to "Snapdragon 8 Elite Gen 5",
  "sm8845" to "Snapdragon 8 Gen 5",
  "sm8845p" to "Snapdragon 8 Gen 5",
  "sm8750" to "Snapdragon 8 Elite",
  "sm8750p" to "Snapdragon 8 Elite Gen 5",
  "sm8650" to "Snapdragon 8 Gen 3", "sm8550" to "Snapdragon 8 Gen 2",
  "sm8475" to "Snapdragon 8+ Gen 1", "sm8450" to "Snapdragon 8 Gen 1",
  "sm8350" to "Snapdragon 888", "sm8250" to "Snapdragon 865",
  "sm7550" to "Snapdragon 7 Gen 3", "sm7475" to "Snapdragon 7+ Gen 2",
  "sm7450" to "Snapdragon 7 Gen 1", "sm7435" to "Snapdragon 7s Gen 2",
  "sm7350" to "Snapdragon 778G", "sm7325" to "Snapdragon 778G",
  "sm7250" to "Snapdragon 765G", "sm7150" to "Snapdragon 730G", "sm7125" to "Snapdragon 720G",
  "sm6375" to "Snapdragon 695", "sm6225" to "Snapdragon 680",
  "sm6115" to "Snapdragon 662", "sm4350" to "Snapdragon 480",
    "msm8974" to "Snapdragon 801", "msm8916" to "Snapdragon 410",
    "msm8974pro" to "Snapdragon 801",
  "sa8295p" to "Snapdragon 8295", "sa8155p" to "Snapdragon 8155",
  "sa8195p" to "Snapdragon 8155",
  "qcs6490" to "Snapdragon 7c Gen 2", "qcm6490" to "Snapdragon 7c Gen 2",
  "sc8280xp" to "Snapdragon 8cx Gen 3", "x1e80100" to "Snapdragon X Elite",
  "x1p42100" to "Snapdragon X X1P-42", "x1p26100" to "Snapdragon X X1P-26",
  "sw5100" to "Snapdragon W5+ Gen 1",
  "atoll" to "Snapdragon 720G", "atoll-ab" to "Snapdragon 720G",
  "kona" to "Snapdragon 865", "lahaina" to "Snapdragon 888",
  "taro" to "Snapdragon 8 Gen 1", "cape" to "Snapdragon 8+ Gen 1",
  "kalama" to "Snapdragon 8 Gen 2", "pineapple" to "Snapdragon 8 Gen 3",
  "sun" to "Snapdragon 8 Elite", "sunp" to "Snapdragon 8 Elite",
  "makena" to "Snapdragon 8 Elite Gen 5",
  "napali" to "Snapdragon 855",
  "hali" to "Snapdragon 675", "sm8150" to "Snapdragon 855",
  "bitra" to "Snapdragon 8 Gen 4",
  "parrot" to "Snapdragon 6 Gen 1", "holi" to "Snapdragon 695",
  "blair" to "Snapdragon 6 Gen 1", "khaje" to "Snapdragon 680",
  "bengal" to "Snapdragon 662", "scuba" to "Snapdragon 480", "yupik" to "Snapdragon 480",
  "lito" to "Snapdragon 765G", "lagoon" to "Snapdragon 690",
  "shima" to "Snapdragon 750G", "chopin" to "Snapdragon 778G",
  "waipio" to "Snapdragon 8 Gen 1",
  "kamorta" to "Snapdragon 7c Gen 2", "sc7180" to "Snapdragon 7c Gen 2",
  "msm8953" to "Snapdragon 625", "sdm660" to "Snapdragon 660",
  "sdm636" to "Snapdragon 636", "sdm630" to "Snapdragon 630",
  "sdm845" to "Snapdragon 845", "sdm670" to "Snapdragon 670",
  "sdm710" to "Snapdragon 710", "sdm712" to "Snapdragon 712",
  "sdm730" to "Snapdragon 730", "sdm765" to "Snapdragon 765G",
  "sdm865" to "Snapdragon 865", "msm8976" to "Snapdragon 652",
  "msm8956" to "Snapdragon 650", "msm8992" to "Snapdragon 808",
  "msm8994" to "Snapdragon 810", "msm8996" to "Snapdragon 820",
  "msm8998" to "Snapdragon 835",
  "msm8917" to "Snapdragon 425", "msm8937" to "Snapdragon 430",
  "msm8940" to "Snapdragon 435", "msm8952" to "Snapdragon 617",
  "msm8953pro" to "Snapdragon 626",
    "qsd8250" to "Snapdragon S1", "qsd8650" to "Snapdragon S1",
    "apq8064" to "Snapdragon S4 Pro", "msm8260" to "Snapdragon S3",
    "msm8660" to "Snapdragon S3",
  "hi3660" to "Kirin 960", "hi3680" to "Kirin 980",
  "hi3690" to "Kirin 990 5G", "kirin990" to "Kirin 990 5G",
  "kirin9000" to "Kirin 9000", "kirin9000s" to "Kirin 9000S",
  "kirin9010" to "Kirin 9010", "kirin9020" to "Kirin 9020", "kirin9030" to "Kirin 9030",
  "kirin985" to "Kirin 985", "kirin820" to "Kirin 820",
  "kirin810" to "Kirin 810 5G", "kirin710" to "Kirin 710F",
  "kirin970" to "Kirin 970", "kirin980" to "Kirin 980",
  "kirin8104c" to "Kirin 810 5G", "kirin7104c" to "Kirin 710F",
  "hi6250" to "Kirin 650", "hi6210sft" to "Kirin 930", "hi3650" to "Kirin 950",
  "hi3670" to "Kirin 970",
  "hi3798" to "HiSilicon Hi3751", "hi3751" to "HiSilicon Hi3751",
  "exynos2200" to "Exynos 2200", "exynos2400" to "Exynos 2400",
  "exynos2500" to "Exynos 2500", "exynos2600" to "Exynos 2600",
  "exynos1580" to "Exynos 1580", "exynos1480" to "Exynos 1480",
  "exynos1380" to "Exynos 1380", "exynos1330" to "Exynos 1330",
  "exynos1280" to "Exynos 1280",
  "exynos990" to "Exynos 990", "exynos980" to "Exynos 980",
  "exynos9820" to "Exynos 9820", "exynos9825" to "Exynos 9825",
  "exynos9611" to "Exynos 9611", "exynos850" to "Exynos 850",
  "exynos7885" to "Exynos 7885", "exynosauto" to "Exynos Auto V9",
  "s5e9925" to "Exynos 2200", "s5e9945" to "Exynos 2400",
    "exynos2100" to "Exynos 2100", "exynos1080" to "Exynos 1080",
  "universal2100" to "Exynos 2100", "universal2200" to "Exynos 2200",
  "universal2400" to "Exynos 2400", "universal2500" to "Exynos 2500",
  "universal2600" to "Exynos 2600",
  "universal1580" to "Exynos 1580", "universal1480" to "Exynos 1480",
  "universal1380" to "Exynos 1380", "universal1280" to "Exynos 1280",
  "universal1080" to "Exynos 1080",
  "universal990" to "Exynos 990", "universal9820" to "Exynos 9820",
  "universal9825" to "Exynos 9825", "universal9610" to "Exynos 9610",
  "universal9611" to "Exynos 9611", "universal7885" to "Exynos 7885",
  "universal7904" to "Exynos 7904", "universal850" to "Exynos 850",
  "universal5422" to "Exynos 5422", "universal5433" to "Exynos 5433",
  "tensor" to "Tensor G4", "gs101" to "Tensor G1",
  "gs201" to "Tensor G2", "zuma" to "Tensor G3", "zuma pro" to "Tensor G3",
    "zumapro" to "Tensor G3", "ripcurrent" to "Tensor G4",
    "ripcurrentpro" to "Tensor G4", "laguna" to "Tensor G5",
    "frankel" to "Tensor G6",
  "ums9230" to "Unisoc UMS9230", "ums9620" to "Unisoc T820",
  "ums512" to "Unisoc T618", "ums312" to "Unisoc T310",
  "t606" to "Unisoc T606", "t610" to "Unisoc T610", "t612" to "Unisoc T612",
  "t616" to "Unisoc T616", "t618" to "Unisoc T618", "t760" to "Unisoc T760",
  "t765" to "Unisoc T765", "t770" to "Unisoc T770", "t820" to "Unisoc T820",
    "sc9863a" to "Unisoc SC9863A",
  "s905x5m" to "Amlogic S905X5M", "s905x4" to "Amlogic S905X4",
  "s905x3" to "Amlogic S905X3", "s905x2" to "Amlogic S905X2",
  "s905y4" to "Amlogic S905Y4", "s922x" to "Amlogic S922X",
  "s928x" to "Amlogic S928X", "t982" to "Amlogic T982",
  "rk3588" to "Rockchip RK3588", "rk3576" to "Rockchip RK3576",
  "rk3568" to "Rockchip RK3568", "rk3566" to "Rockchip RK3566",
  "rk3562" to "Rockchip RK3562", "rk3399" to "Rockchip RK3399",
  "rk3328" to "Rockchip RK3328", "rk3288" to "Rockchip RK3288",
  "h713" to "Allwinner H713", "h616" to "Allwinner H616",
  "h618" to "Allwinner H618", "h700" to "Allwinner H700",
    "h6" to "Allwinner H6", "h3" to "Allwinner H3",
  "bcm2712" to "Raspberry Pi 5 (BCM2712)", "bcm2711" to "Raspberry Pi 4 8GB",
  "bcm2837" to "Raspberry Pi 3B", "bcm2835" to "Raspberry Pi 1B+",
    "imx8m" to "NXP i.MX 8M Plus", "imx93" to "NXP i.MX 93",
  "grace" to "NVIDIA Grace", "ampereone" to "AmpereOne",
  "altra" to "Ampere Altra Max", "kunpeng920" to "Kunpeng 920",
  "ft2000" to "Phytium FTC662"
)

/** 主频字典：[厂商, CPU名, 最高主频 MHz]。用于按最强核心频率校验平台号命中或推断型号。 */
private val CLOCK_TABLE: List<Triple<String, String, Int>> = listOf(
    Triple("MediaTek", "Dimensity 9600 Pro", 4550),
    Triple("MediaTek", "Dimensity 9600", 4400),
    Triple("MediaTek", "Dimensity 9600M", 4200),
    Triple("MediaTek", "Dimensity 9500", 4210),
    Triple("MediaTek", "Dimensity 9400", 3620),
    Triple("MediaTek", "Dimensity 9300", 3250),
    Triple("MediaTek", "Dimensity 9200", 3050),
    Triple("MediaTek", "Dimensity 9000", 3050),
    Triple("MediaTek", "Dimensity 8400", 3250),
    Triple("MediaTek", "Dimensity 8300", 3350),
    Triple("MediaTek", "Dimensity 8200", 3100),
    Triple("MediaTek", "Dimensity 8100", 2850),
    Triple("MediaTek", "Dimensity 7300", 2500),
    Triple("MediaTek", "Helio G99", 2200),
    Triple("MediaTek", "Helio G88", 2000),
    Triple("Qualcomm", "Snapdragon 8 Elite Extreme Gen 6", 4460),
    Triple("Qualcomm", "Snapdragon 8 Elite Gen 6", 4380),
    Triple("Qualcomm", "Snapdragon 8 Elite Gen 5", 4300),
    Triple("Qualcomm", "Snapdragon 8 Elite", 4320),
    Triple("Qualcomm", "Snapdragon 8 Gen 3", 3400),
    Triple("Qualcomm", "Snapdragon 8 Gen 2", 3200),
    Triple("Qualcomm", "Snapdragon 8 Gen 1", 3000),
    Triple("Qualcomm", "Snapdragon 888", 2840),
    Triple("Qualcomm", "Snapdragon 865", 2840),
    Triple("Qualcomm", "Snapdragon 855", 2840),
    Triple("Huawei", "Kirin 9030", 2600),
    Triple("Huawei", "Kirin 9020", 2500),
    Triple("Huawei", "Kirin 9010", 2340),
    Triple("Huawei", "Kirin 9000", 3130),
    Triple("Samsung", "Exynos 2600", 4000),
    Triple("Samsung", "Exynos 2500", 3500),
    Triple("Samsung", "Exynos 2400", 3200),
    Triple("Samsung", "Exynos 2200", 2800),
    Triple("Google", "Tensor G4", 3060),
    Triple("Google", "Tensor G3", 2910)
)

/** 平台号命中多型号时，按联合主频改判到正确型号（如 mt6993 天玑 9400 与 9500） */
private val CLOCK_OVERRIDE: Map<String, Pair<String, String>> = mapOf(
    "mt6993" to ("Dimensity 9400" to "Dimensity 9500"),
    "mt6991" to ("Dimensity 9400" to "Dimensity 9500"))

/** 内存实测值标称化到 1–96 GB 档位；实测值最多可超出标称 0.5 GB，且不低于标称的 85% */
fun nominalRam(measuredGb: Double): Int {
    // A non-positive reading returns 0, the same result as when no tier fits, so callers see a
    // single "unknown" value.
    if (measuredGb <= 0) return 0
    val nominals = arrayOf(1, 2, 3, 4, 6, 8, 12, 16, 18, 24, 32, 48, 64, 96)
    var best = 0
    var bestDiff = Double.MAX_VALUE
    for (n in nominals) {
        val d = n - measuredGb
        // A tier is skipped if the reading is more than 0.5 GB above it or below 85% of it. For
        // 7.6: tier 6 fails (7.6 > 6.5), tier 12 fails (0.63 < 0.85), and tier 8 passes. For 10.0,
        // tier 8 fails (10 > 8.5) and tier 12 fails (0.833 < 0.85), so the result is 0.
        if (measuredGb > n + 0.5 || measuredGb / n < 0.85) continue
        // d is negative when the reading is above the tier, so the smallest d wins and a slight
        // overshoot keeps the lower tier. For 8.3, tier 8 gives d = -0.3 and is chosen.
        if (d < bestDiff) { bestDiff = d; best = n }
    }
    return best
}

/** 存储实测值标称化到 16 GB – 4 TB 档位；实测值最多可超出标称 8 GB，且不低于标称的 80% */
fun nominalStorage(measuredGb: Double): Int {
    // A non-positive reading, including the 0.0 that detectProfile uses when StatFs fails, maps to
    // 0.
    if (measuredGb <= 0) return 0
    val nominals = arrayOf(16, 32, 64, 128, 256, 512, 1024, 2048, 4096)
    var best = 0
    var bestDiff = Double.MAX_VALUE
    for (n in nominals) {
        val d = n - measuredGb
        // A tier is skipped if the reading is more than 8 GB above it or below 80% of it. For 238:
        // tier 128 fails (238 > 136), tier 512 fails (0.46), and tier 256 passes (0.93). For 110:
        // tier 128 passes (0.859).
        if (measuredGb > n + 8 || measuredGb / n < 0.8) continue
        if (d < bestDiff) { bestDiff = d; best = n }
    }
    return best
}

/** 标称容量显示：≥1024 GB 转 TB */
fun storageLabel(gb: Int): String =
    if (gb >= 1024 && gb % 1024 == 0) "${gb / 1024}TB" else "${gb}GB"

/**
 * Labels the confidence levels that detectChip assigns. Level 1 and any unknown value both fall to
 * the "not included" text.
 */
fun levelText(level: Int): String = when (level) {
  5 -> "精确匹配"; 4 -> "高置信"; 3 -> "中等置信"; 2 -> "低置信"; else -> "未收录"
}

/**
 * Uses the same level scale as levelText and returns a hex colour string. Levels outside 2–5 share
 * the grey colour.
 */
fun levelColor(level: Int): String = when (level) {
  5 -> "#17B26A"; 4 -> "#2E90FA"; 3 -> "#F5A524"; 2 -> "#F76808"; else -> "#98A2B3"
}

/**
 * Returns the brand's CLOCK_TABLE name whose clock is closest to mhz, or null. It also returns
 * null when mhz is not positive or the brand has no entries.
 */
private fun nearestByClock(mhz: Int, brand: String): String? {
  if (mhz <= 0) return null
  // Brand is compared with ==, so it must equal the table's spelling exactly, which normVendor
  // produces for the brands it recognises.
  val candidates = CLOCK_TABLE.filter { it.first == brand }
  if (candidates.isEmpty()) return null
  // On equal distance minByOrNull keeps the earlier table row. With 3300 MHz against rows of 3400
  // and 3200, both 100 MHz away, the 3400 row wins because it comes first.
  val best = candidates.minByOrNull { kotlin.math.abs(it.third - mhz) }
    ?: return null
  // Rejects matches more than 6% away from the table clock. 100/3400 ≈ 2.9% is accepted, while
  // 2000 MHz against 2840 (≈ 29.6%) returns null.
  if (kotlin.math.abs(best.third - mhz).toDouble() / best.third > 0.06) return null
    return best.second
}

/**
 * Performs case-insensitive substring checks in the written order, and the first hit wins.
 * Unrecognised input, including an empty string, is returned unchanged.
 */
private fun normVendor(raw: String): String = when {
    raw.contains("qcom", true) || raw.contains("qualcomm", true) -> "Qualcomm"
    raw.contains("samsung", true) || raw.contains("exynos", true) -> "Samsung"
    raw.contains("hisilicon", true) || raw.contains("huawei", true) -> "Huawei"
    raw.contains("google", true) -> "Google"
    raw.contains("unisoc", true) || raw.contains("spreadtrum", true) -> "Unisoc"
    raw.contains("nvidia", true) -> "NVIDIA"; raw.contains("intel", true) -> "Intel"
    raw.contains("amd", true) -> "AMD"; raw.contains("ampere", true) -> "Ampere"
    raw.contains("apple", true) -> "Apple"; else -> raw
}

/**
 * Reads an Android system property by reflecting on android.os.SystemProperties.get(key, ""). Any
 * failure or a non-string result becomes "", so every caller treats empty as absent.
 */
private fun prop(key: String): String {
  return try {
        val f = Class.forName("android.os.SystemProperties")
        val m = f.getMethod("get", String::class.java, String::class.java)
        (m.invoke(null, key, "") as? String ?: "").trim()
    } catch (_: Throwable) { "" }
}

/**
 * Returns the core count, the highest max clock in MHz, and a hardware string.
 */
private fun cpuInfo(): Triple<Int, Int, String> {
  var cores = 0; var hardware = ""
  runCatching {
    val f = File("/proc/cpuinfo")
    // A "Hardware" line always overwrites hardware. The "CPU part" fallback fills it only while it
    // is still empty, so a later Hardware line replaces an earlier part code.
    if (f.exists()) f.forEachLine { line ->
      if (line.startsWith("processor")) cores++
      else if (line.startsWith("Hardware")) hardware = line.substringAfter(":").trim()
            else if (line.startsWith("CPU part")) {
                val partHex = line.substringAfter(":").trim().lowercase()
                // 无 Hardware 行时以 CPU part 码代替
                if (hardware.isEmpty()) hardware = "part:$partHex"
            }
        }
    }
    // Probes cpu0 through cpu11. A missing file is skipped, but any exception stops the scan at
    // that core.
    var maxFreq = 0
    for (i in 0 until 12) {
      if (runCatching {
                val f = File("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")
                if (f.exists()) {
                    val khz = (f.readText().trim().toIntOrNull() ?: 0)
                    if (khz > maxFreq) maxFreq = khz
                }
            }.isFailure) break
        }
    // Falls back to the runtime's processor count when /proc/cpuinfo is missing, unreadable or has
    // no processor lines.
    if (cores == 0) cores = Runtime.getRuntime().availableProcessors()
    // The files report kHz, so 3250000 becomes 3250 MHz. If nothing was readable the result is 0,
    // which disables the clock-based steps in detectChip.
    return Triple(cores, maxFreq / 1000, hardware)
    }

/**
 * Resolves the SoC to a Cpu entry through up to eight ordered steps, each setting chipName, a
 * confidence level and a Chinese explanation used as the source. The result also carries the raw
 * platform code, the vendor, the core count and the maximum clock.
 */
fun detectChip(db: CpuDb): DeviceChip {
    val socModel = prop("ro.soc.model")
    val platform = prop("ro.board.platform")
    // The first non-empty value in order is used: soc model, then board platform, then hardware.
    // Steps 3, 6, 7 and 8 use only this value.
    val chipRaw = socModel.ifEmpty { platform }.ifEmpty { prop("ro.hardware") }
    val vendorRaw = prop("ro.soc.manufacturer").ifEmpty { prop("ro.board.vendor") }
    val boardProduct = prop("ro.product.board")
    val hwProp = prop("ro.hardware")
    val (cores, maxMhz, hwInfo) = cpuInfo()
    val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"

    // Candidate keys are lowercased, have spaces removed, and empties are dropped. List order
    // decides priority in steps 1, 2 and 5, because each loop breaks on its first success.
    val keys = listOf(chipRaw, platform, hwProp, boardProduct, hwInfo)
        .map { it.lowercase().replace(" ", "") }.filter { it.isNotEmpty() }

    var chipName = ""; var chipExplain = ""
    var level = 1
    var matchedCpu: Cpu? = null

    // 1. 平台硬编码映射
    for (key in keys) {
        // The second lookup removes hyphens, so "atoll-ab" is also tried as "atollab".
        val alias = SOC_ALIAS[key] ?: SOC_ALIAS[key.replace("-", "")]
        if (alias != null) {
            val cpuByAlias = findByName(db, alias)
            if (cpuByAlias != null) {
                matchedCpu = cpuByAlias; chipName = matchedCpu.name
                chipExplain = "平台匹配 $chipRaw → $alias"; level = 5; break
            }
        }
    }

    // 2. 云端数据包平台映射
    if (matchedCpu == null && db.platformMap.isNotEmpty()) {
        for (key in keys) {
            val canon = db.platformOf(key)
            if (canon != null) {
                val cpuByCanon = findByName(db, canon)
                if (cpuByCanon != null) {
                    matchedCpu = cpuByCanon; chipName = matchedCpu.name
                    chipExplain = "云端数据包匹配 $chipRaw → $canon"; level = 4; break
                }
            }
        }
    }

    // 3. 平台号 + 联合主频校验（修正 mt6993：9400 改判 9500）
    val chipKey = chipRaw.lowercase().replace(" ", "")
    // The override is keyed only on chipRaw, not on the other keys, so a match found through a
    // different key is rechecked only if chipRaw itself is a listed code.
    val ovr = CLOCK_OVERRIDE[chipKey]
    if (ovr != null) {
    val (fromName, toName) = ovr
        val toCpu = findByName(db, toName)
        val fromCpu = findByName(db, fromName)
        // Acts only when the current match normalises to the "from" name and both names resolve in
        // the database. Otherwise the earlier result stands unchanged.
        if (matchedCpu != null && toCpu != null && fromCpu != null &&
                    CpuDb.normalize(matchedCpu.name) == CpuDb.normalize(fromName)) {
            val clockTo = CLOCK_TABLE.firstOrNull { it.second == toName }?.third ?: 0
            val clockFrom = CLOCK_TABLE.firstOrNull { it.second == fromName }?.third ?: 0
            // A tie favours the "to" chip because of <=. With clocks 4210 and 3620: at 4000 MHz
            // the distances are 210 and 380, so it switches. At 3900 MHz they are 310 and 280, so
            // it stays.
            if (clockTo > 0 && clockFrom > 0 && kotlin.math.abs(maxMhz - clockTo) <= kotlin.math.abs(maxMhz - clockFrom)) {
                matchedCpu = toCpu; chipName = matchedCpu.name; level = 5
                chipExplain = "平台号 $chipRaw 联合主频 ${maxMhz}MHz 判定为 $toName（非 $fromName）"
        } else {
                    // The match and level stay as they were; only the explanation changes to
                    // record that the clock agreed.
                    chipExplain = "平台匹配 $chipRaw → $fromName（主频 ${maxMhz}MHz 校验一致）"
                }
            }
        }

    // 4. 厂商 + 主频兜底
    if (matchedCpu == null) {
    // An empty vendor or a maxMhz of 0 makes bestName null, so this step is skipped.
    val vendor = normVendor(vendorRaw)
    val bestName = if (vendor.isNotEmpty()) nearestByClock(maxMhz, vendor) else null
        if (bestName != null) {
    val cpuByName = findByName(db, bestName)
        if (cpuByName != null) {
                matchedCpu = cpuByName; chipName = matchedCpu.name; level = 3
                chipExplain = "平台号 $chipRaw 未收录，按 $vendor 主频 ${maxMhz}MHz 推断为 $bestName"
            }
        }
    }

    // 5. 直接名称匹配
    if (matchedCpu == null) {
        for (key in keys) {
    val cpuByKey = findByName(db, key)
            // Only ARM entries are accepted here, unlike steps 1–4, which take whatever findByName
            // returns.
            if (cpuByKey != null && cpuByKey.isArm) {
                matchedCpu = cpuByKey; chipName = matchedCpu.name; level = 4; chipExplain = "型号码直match $key"; break
            }
        }
    }

    // 6. 前缀同族
    val chipLower = chipRaw.lowercase()
    // Takes the first five characters of the lowercased chipRaw, spaces kept, and compares them
    // with normalised database names. Codes shorter than four characters skip this step.
    val prefix = chipLower.take(5)
    if (matchedCpu == null && prefix.length >= 4) {
    val candidates = db.cpus.filter { it.isArm && CpuDb.normalize(it.name).startsWith(prefix) }
        if (candidates.isNotEmpty()) {
            // candidates is non-empty at this point, so maxByOrNull returns an entry: the family
            // member with the largest mt value.
            matchedCpu = candidates.maxByOrNull { it.mt }!!
            chipName = matchedCpu.name; level = 3
            chipExplain = "同族推断（${chipRaw} 前缀命中）"
        }
    }

    // 7. 搜索模糊
    if (matchedCpu == null && chipRaw.isNotEmpty()) {
        // Uses the first ARM result returned by db.search for chipRaw, at the lowest matched level
        // of 2.
        val s = db.search(chipRaw, 5).firstOrNull { it.isArm }
            if (s != null) {
                matchedCpu = s; level = 2; chipName = matchedCpu.name; chipExplain = "型号模糊搜索命中"
            }
        }

    // 8. 最终兜底
    if (chipName.isEmpty()) {
    val vendor = normVendor(vendorRaw)
    chipName = if (chipRaw.isEmpty()) {
        "未知芯片"
        } else if (chipRaw.all { it.isLetter() } && chipRaw.length >= 3) {
        "$vendor 未收录平台（代号 ${chipRaw.lowercase()}）"
        } else (vendor + " " + chipRaw.uppercase()).trim()
        chipExplain = "系统只提供了平台代号 ${chipRaw.uppercase()}，天梯库暂未收录对应市场名"
        level = 1
    }

    // If normVendor yields an empty string, the vendor falls back to the matched Cpu's brand, then
    // to "未知".
    return DeviceChip(
        socModel = chipRaw.ifEmpty { "未知" }.uppercase(),
        socVendor = normVendor(vendorRaw).ifEmpty { matchedCpu?.brand ?: "未知" },
        chipName = chipName, chip = matchedCpu, cpuAbi = abi,
        totalCores = cores, bigCoreMaxMhz = maxMhz, level = level,
        source = chipExplain
    )
}

/**
 * Tries four passes over db.cpus in order: exact normalised equality, a database name that starts
 * with the key, a key that starts with a database name, and containment. Each pass returns the
 * first entry in database order. Key "abc1" therefore matches "abc1pro" in pass 2 before "abc" in
 * pass 3.
 */
fun findByName(db: CpuDb, name: String): Cpu? {
    val key = CpuDb.normalize(name)
  if (key.isEmpty()) return null
  return db.cpus.firstOrNull { CpuDb.normalize(it.name) == key }
      ?: db.cpus.firstOrNull { CpuDb.normalize(it.name).startsWith(key) }
      ?: db.cpus.firstOrNull { key.startsWith(CpuDb.normalize(it.name)) }
      ?: db.cpus.firstOrNull { CpuDb.normalize(it.name).contains(key) }
}

/**
 * Collects raw, un-rounded measurements; rounding to retail tiers is left to nominalRam and
 * nominalStorage.
 */
fun detectProfile(ctx: Context, db: CpuDb): DeviceProfile {
  val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
  val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
  // Divides by 1024³, so the value is in binary gigabytes as the nominal helpers expect.
  val ramGb = mi.totalMem.toDouble() / (1024 * 1024 * 1024)
  val storageGb = runCatching {
        val st = StatFs(Environment.getDataDirectory().absolutePath)
        st.totalBytes.toDouble() / (1024 * 1024 * 1024)
    }.getOrDefault(0.0)
  val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
  val dm = DisplayMetrics(); @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(dm)
  val w = dm.widthPixels; val h = dm.heightPixels; val density = dm.densityDpi
  // Pixel diagonal divided by dpi. For 1080 × 2400 at 400 dpi, sqrt(6926400) ≈ 2631.8 and 2631.8 /
  // 400 ≈ 6.58 inches. A density of 0 yields 0.0.
  val screenIn = if (density > 0) Math.sqrt((w.toDouble() * w + h.toDouble() * h)) / density else 0.0
    // The properties are read lazily in the listed order, and the first non-empty one wins,
    // otherwise "".
    val market = listOf(
        "ro.vendor.oplus.market.name", "ro.product.marketname", "ro.vivo.market.name",
        "ro.product.vendor.marketname", "ro.product.odm.marketname",
        "ro.config.marketing_name", "ro.product.model.marketing"
    ).asSequence().map { prop(it) }.firstOrNull { it.isNotEmpty() } ?: ""

    // DeviceAlias is consulted only when this direct lookup fails, so aliasHit stays null whenever
    // spec is found here.
    var spec = db.findDevice(market, Build.MODEL, "${Build.BRAND} ${Build.MODEL}", Build.DEVICE)
    var aliasHit: DeviceAlias.Hit? = null
  if (spec == null) {
        aliasHit = DeviceAlias.lookup(ctx, Build.MODEL, Build.DEVICE, prop("ro.product.odm.model"))
        if (aliasHit != null) spec = db.findDevice(aliasHit.market, "${aliasHit.brand} ${aliasHit.market}")
    }

    // A non-blank alias brand wins; otherwise Build.BRAND is used with its first character
    // uppercased.
    val brand = aliasHit?.brand?.takeIf { it.isNotBlank() } ?: Build.BRAND.replaceFirstChar { it.uppercase() }
  return DeviceProfile(
    brand = brand,
    model = Build.MODEL,
        marketName = aliasHit?.market ?: market,
    android = "Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）",
    sdk = Build.VERSION.SDK_INT,
        spec = spec,
    measuredRamGb = ramGb, measuredStorageGb = storageGb,
        measuredRes = "${dm.widthPixels} × ${dm.heightPixels}",
        measuredInch = screenIn, measuredDensity = dm.densityDpi
    )
}
