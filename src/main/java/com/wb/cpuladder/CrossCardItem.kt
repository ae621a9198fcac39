/*
 * Passes the device's chip to CrossCard; device.chip must be non-null here, otherwise the !!
 * throws.
 */
package com.wb.cpuladder

import androidx.compose.runtime.Composable

/**
 * 「我的」页中本机芯片的跨平台对比卡。
 */
@Composable
internal fun CrossCardItem(
    db: CpuDb,
    device: DeviceChip,
    onOpenChip: (Cpu) -> Unit,
) {
    CrossCard(db, device.chip!!, onOpenChip)
}
