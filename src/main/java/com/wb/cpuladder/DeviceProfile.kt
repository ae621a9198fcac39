/*
 * Combines one phone's measured values with an optional matched spec and derives display text from
 * them. RAM and storage take the nominal value from measurements first, then the spec, then 0, and
 * the text getters treat 0 as unread.
 */
package com.wb.cpuladder

/** 一部手机的画像：本机实测 + 匹配出的规格 + 云端市场名。 */
data class DeviceProfile(
    val brand: String,
    val model: String,
    val marketName: String,      // 系统提供的市场名，可能为空
    val android: String,
    val sdk: Int,
    val spec: Device?,           // 匹配命中的详细规格
    val measuredRamGb: Double,   // 本机实测 总内存
    val measuredStorageGb: Double,
    val measuredRes: String,     // 物理分辨率
    val measuredInch: Double,
    val measuredDensity: Int,
    var cloudMarketName: String? = null, // 云端解析到的市场名
) {
    /** 内存/存储优先取实测的标称值，取不到再用规格。 */
    val ramGb: Int get() = nominalRam(measuredRamGb).takeIf { it > 0 } ?: spec?.ram ?: 0
    val romGb: Int get() = nominalStorage(measuredStorageGb).takeIf { it > 0 } ?: spec?.rom ?: 0

    /**
     * Order: spec name, non-empty system market name, non-blank cloud name, then brand plus model;
     * cloudMarketName is mutable, so this can change later.
     */
    val displayName: String
        get() = spec?.name
            ?: marketName.takeIf { it.isNotEmpty() }
            ?: cloudMarketName?.takeIf { it.isNotBlank() }
            ?: "$brand $model"

    val memText: String
        get() {
            val ram = ramGb
            val rom = romGb
            return when {
                ram > 0 && rom > 0 -> "${ram}GB + ${storageLabel(rom)}"
                ram > 0 -> "${ram}GB 内存"
                rom > 0 -> "${storageLabel(rom)} 存储"
                else -> "未读到"
            }
        }
    /**
     * With no resolved value, raw measured RAM shows to one decimal, e.g. 7.6 GB.
     */
    val ramText: String get() = if (ramGb > 0) "$ramGb GB" else "%.1f GB（系统可见）".format(measuredRamGb)
    val storageText: String get() = if (romGb > 0) storageLabel(romGb) else "%.0f GB（系统可见）".format(measuredStorageGb)
    val screenText: String get() = spec?.screenText ?: "$measuredRes · ${measuredDensity}dpi"
    val batteryText: String get() = spec?.let { "${it.bat} mAh · ${it.chg}W 快充" } ?: "未收录"
}
