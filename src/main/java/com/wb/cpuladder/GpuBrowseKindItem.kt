package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class GpuBrowseKindItem(
    private val db: CpuDb, private val vendor: String, private val kind: String,
    private val onKind: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // An empty vendor becomes null, meaning no vendor filter; kind is passed as null, so every
        // kind is counted.
        val n = db.gpuCount(null, vendor.ifEmpty { null })
        GpuKindChip("全部", n, kind == "", remember(onKind) { { onKind("") } })
    }
}
