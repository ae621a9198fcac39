@file:JvmName("CpuDbKt")

package com.wb.cpuladder

/** ARM 分级阈值：按从高到低，取第一个不高于分数的档位 */
private val ARM_TIER_RULES: List<Pair<String, Double>> = listOf(
    "S" to 5000.0,
    "A" to 3800.0,
    "B" to 2500.0,
    "C" to 1500.0,
    "D" to 700.0,
    "E" to 0.0,
)

/**
 * Rules must stay ordered from high to low. For example, 3000 fails 3800 and meets 2500, giving
 * "B". A negative score matches no rule and falls back to "E".
 */
private fun armTierOf(score: Int): String = ARM_TIER_RULES.firstOrNull { score >= it.second }?.first ?: "E"

/** GPU 类别显示顺序 */
val GPU_KIND_ORDER: List<String> = listOf("消费级", "专业卡", "计算卡", "矿卡", "核显", "上古")
/** 厂商显示顺序 */
val GPU_VENDOR_ORDER: List<String> = listOf("NVIDIA", "AMD", "Intel", "Apple", "3dfx", "Matrox")

/**
 * Matching ignores case, so "Nvidia" and "NVIDIA" both give "NVIDIA". An unknown brand keeps its
 * original spelling and is absent from GPU_VENDOR_ORDER.
 */
fun gpuVendorOf(g: Gpu): String = when (g.brand.lowercase()) {  // 原始 brand → 规范厂商名，未知时原样返回
    "nvidia" -> "NVIDIA"
    "amd" -> "AMD"
    "intel" -> "Intel"
    "matrox" -> "Matrox"
    "3dfx" -> "3dfx"
    "apple" -> "Apple"
    else -> g.brand
}
