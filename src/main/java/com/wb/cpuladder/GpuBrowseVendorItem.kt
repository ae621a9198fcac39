package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class GpuBrowseVendorItem(
    private val db: CpuDb, private val kind: String, private val vendor: String,
    private val onVendor: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // An empty kind means no kind filter, so it becomes null; vendor is passed as null, so the
        // total spans every vendor.
        val n = db.gpuCount(kind.ifEmpty { null }, null)
        // Selected when no vendor is chosen; clicking clears the vendor filter.
        GpuKindChip("全部", n, vendor == "", remember(onVendor) { { onVendor("") } })
    }
}
