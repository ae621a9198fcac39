/*
 * Renders a SectionLabel from the fixed heading plus list.size, so a 12-item list shows 12.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class GpuBrowseCountLabelSecond(
    private val list: List<Gpu>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionLabel("显卡天梯榜 · ${list.size} 款")
    }
}
