/*
 * Shows a section label whose fixed heading ends with the number of GPUs in list.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GpuBrowseCountLabelFirst(
    private val list: List<Gpu>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionLabel("显卡天梯榜 · ${list.size} 款")
    }
}
