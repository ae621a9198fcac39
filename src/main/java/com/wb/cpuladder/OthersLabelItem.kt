/*
 * Shows a section label made of fixed text followed by the number of CPUs in others.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class OthersLabelItem(
    private val others: List<Cpu>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionLabel("相近匹配 · " + others.size)
    }
}
