package com.wb.cpuladder

/**
 * Equality and hashing cover every field, including uses, aliases and keys, so two entries with
 * the same id but any other differing value are not equal.
 */
data class Cpu(
    val id: String,                      // 基准原名，唯一标识
    val name: String,                    // 阶梯友好名称
    val brand: String,                   // 品牌：Intel / AMD / Ampere / Apple
    val platform: String,                // 阶梯平台：x86 / Xeon / Server / Apple
    val platformRaw: String,             // 基准平台：x86 / arm
    val cores: String,                   // 核心/线程（"16/32"）
    val st: Int,                         // 单核分
    val mt: Int,                         // 多核分
    val year: Int,
    val rank: Int,                       // 阶梯名次
    val tier: String,                    // 分级
    val index: Double,                   // 性能指数
    val percentile: Double,              // 百分位
    val logPos: Double,                  // 统一位置
    val estimated: Boolean,              // 是否估算
    val era: String,                     // 年代范围
    // —— 双侧面分（游戏侧 / 生产侧）——
    val gameScore: Int,
    val gameTier: String,
    val prodScore: Int,
    val prodTier: String,
    // —— ARM 分区（独立算名次/分级/百分位）——
    val armTier: String,                 // ARM 分区内的等级（S/A/B/C/D/E）
    val armRank: Int,                    // ARM 分区内的名次
    val armGroup: String,                // 所属分区
    val armPercentile: Double,           // ARM 分区内百分位
    // —— x86 ↔ ARM 同阶跨转 ——
    val crossName: String,               // 首选跨转型号名（空 = 无同阶对应）
    val crossId: String,                 // 首选跨转型号 id
    val crossPlatformRaw: String,        // 对应型号平台（arm / x86）
    val crossDelta: Double,              // 该对应对比值
    val uses: List<Use>,                 // 主用途档位
    val bestFor: String,                 // 一句话结论
    val aliases: List<String>,           // 搜索别名
    val keys: List<String>,              // 搜索键
) {
    // "核心/线程" 中 "/" 之后的线程数，解析失败时为 1
    val threads: Int get() = cores.substringAfter("/", "1").toIntOrNull() ?: 1
    // Exact, case-sensitive match: only the lowercase value "arm" counts, so "ARM" or "x86" give
    // false.
    val isArm: Boolean get() = platformRaw == "arm"
    // Only crossName is checked, so an entry with a name but an empty crossId still reports a
    // cross match.
    val hasCross: Boolean get() = crossName.isNotEmpty()
}
