/*
 * Shows the title label of the ranking list, followed by the filtered CPU count, choosing the text
 * from the shared section and track states.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SectionTitleItem(
    private val filtered: List<Cpu>,
    private val sectionDelegate: androidx.compose.runtime.MutableState<Section>,
    private val trackDelegate: androidx.compose.runtime.MutableState<Track>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The ARM section uses fixed text, while any other section uses the current track's label;
        // with 12 filtered CPUs, both forms show 12.
        SectionLabel(
            if (sectionDelegate.value == Section.ARM) {
                "ARM 天梯榜 · " + filtered.size + " 款"
            } else {
                "${trackDelegate.value.label}天梯榜 · ${filtered.size} 款"
            },
        )
    }
}
