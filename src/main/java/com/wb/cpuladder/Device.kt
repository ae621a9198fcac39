/*
 * Holds one ranked sample phone's specs and builds display strings from them on each read.
 */
package com.wb.cpuladder

// 排行榜样本机型的数据格式。
data class Device(
    val name: String,
    val brand: String,
    val year: Int,
    val ram: Int,          // GB
    val rom: Int,          // GB
    val inch: Double,      // 屏幕尺寸，英寸
    val w: Int,            // 分辨率宽
    val h: Int,            // 分辨率高
    val hz: Int,           // 刷新率 Hz
    val chg: Int,          // 充电功率
    val bat: Int,          // 电池容量
    val soc: String,       // 芯片名
    val keys: List<String>
) {
    val resolution: String get() = "$w × $h"
    /**
     * Formats inch with two decimals, so 6.7, 1080, 2400 and 120 give "6.70 英寸 · 1080 × 2400 ·
     * 120Hz".
     */
    val screenText: String get() = "%.2f 英寸 · $resolution · ${hz}Hz".format(inch)
    val memText: String get() = "$ram GB + $rom GB"
}
