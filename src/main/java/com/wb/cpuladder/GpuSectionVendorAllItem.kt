/*
 * Shows the "全部" vendor chip, whose count passes null for vendor and keeps the current kind
 * filter.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** [GpuSection] 厂商行的"全部" chip：未选厂商时选中，点击时清空厂商筛选。 */
internal class GpuSectionVendorAllItem(
    private val db: CpuDb,
    private val gpuKind: String,
    private val gpuVendor: String,
    private val onGpuVendor: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // An empty gpuKind is passed as null; the chip is selected while gpuVendor is "", and
        // clicking it sends "".
        GpuKindChip("全部", db.gpuCount(gpuKind.ifEmpty { null }, null), gpuVendor == "", remember(onGpuVendor) { { onGpuVendor("") } })
    }
}
