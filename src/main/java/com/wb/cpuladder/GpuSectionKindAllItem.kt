/*
 * Shows the "全部" kind chip, whose count passes null for kind and keeps the current vendor filter.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** [GpuSection] 类别行的"全部" chip：未选类别时选中，点击时清空类别筛选。 */
internal class GpuSectionKindAllItem(
    private val db: CpuDb,
    private val gpuVendor: String,
    private val gpuKind: String,
    private val onGpuKind: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // An empty gpuVendor is passed as null; the chip is selected while gpuKind is "", and
        // clicking it sends "".
        GpuKindChip("全部", db.gpuCount(null, gpuVendor.ifEmpty { null }), gpuKind == "", remember(onGpuKind) { { onGpuKind("") } })
    }
}
