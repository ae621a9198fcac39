/*
 * Describes one GPU and formats its video memory for display.
 */
package com.wb.cpuladder

/** GPU 数据模型。 */
data class Gpu(
    val id: String,
    val name: String,
    val brand: String,
    val idx: Double,          // 性能指数
    val vram: Double,         // 显存 GB；0 = 核显
    val year: Int,
    val tier: String,
    val kind: String,
    val uses: List<Use>,
    val bestFor: String,
    val aliases: List<String>,
    val keys: List<String>,
) {
    /** 规格显示用的显存文本：无显存显"核显"，否则显容量 */
    val vramText: String
        get() = when {
            vram <= 0.0 -> "核显"
            // Below 1 GB shows truncated megabytes, e.g. 0.5 becomes 512 MB.
            vram < 1.0 -> "${(vram * 1024).toInt()} MB"
            // Whole values drop the decimal, so 8.0 shows as 8 GB.
            vram == vram.toInt().toDouble() -> "${vram.toInt()} GB"
            else -> "$vram GB"
        }
}
