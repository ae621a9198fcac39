/*
 * Draws GPU vendor chips: invoke renders items[i], and Content renders a leading all-vendors chip
 * that is counted with a null vendor and selected when vendor is empty.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** [GpuBrowseScreen] 厂商行 items 的单项内容：显示厂商 chip 及其显卡数，点击回调按厂商名发送。 */
class GpuBrowseVendorItem(
    private val items: List<String>,
    private val db: CpuDb,
    private val kind: String,
    private val vendor: String,
    private val onVendor: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val v = items[i]
        // An empty kind becomes null for gpuCount, and vendor is a remember key because the click
        // handler captures it.
        GpuKindChip(v, db.gpuCount(kind.ifEmpty { null }, v), vendor == v, remember(onVendor, vendor, v) { GpuBrowseVendorClick(onVendor, vendor, v) })
    }

    @Composable
    fun LazyItemScope.Content() {
        val n = db.gpuCount(kind.ifEmpty { null }, null)
        GpuKindChip("全部", n, vendor == "", remember(onVendor) { { onVendor("") } })
    }
}
