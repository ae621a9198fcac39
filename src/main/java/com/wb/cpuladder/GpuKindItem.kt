package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Item body for the GPU kind LazyRow: a chip showing the kind and its GPU count,
 * filtered by the selected vendor when one is set.
 */
class GpuKindItem(
    private val items: List<String>,
    private val db: CpuDb,
    private val vendorSel: String,
    private val kindSel: String,
    private val onK: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val k = items[index]
        // Kind goes first and vendor second; an empty vendor selection is passed as null.
        val n = db.gpuCount(k, vendorSel.ifEmpty { null })
        // Rebuilt when the callback, selection or kind changes, so clicks never act on a stale
        // selection.
        val onClick = remember(onK, kindSel, k) { GpuSectionKindChipClick(onK, kindSel, k) }
        GpuKindChip(k, n, kindSel == k, onClick)
    }
}
