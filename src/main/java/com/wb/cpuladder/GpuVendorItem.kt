package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Item body for the GPU vendor LazyRow: a chip showing the vendor and its GPU count,
 * filtered by the selected kind when one is set.
 */
class GpuVendorItem(
    private val items: List<String>,
    private val db: CpuDb,
    private val kindSel: String,
    private val vendorSel: String,
    private val onV: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val v = items[index]
        // Kind goes first and vendor second; an empty kind selection is passed as null.
        val n = db.gpuCount(kindSel.ifEmpty { null }, v)
        // Rebuilt when the callback, selection or vendor changes, so clicks never act on a stale
        // selection.
        val onClick = remember(onV, vendorSel, v) { GpuSectionVendorChipClick(onV, vendorSel, v) }
        GpuKindChip(v, n, vendorSel == v, onClick)
    }
}
