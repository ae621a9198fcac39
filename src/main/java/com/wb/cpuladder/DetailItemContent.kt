/*
 * Renders the detail card for the top CPU inside a lazy list item. It reads the current track from
 * shared state, and choosing a CPU in the card writes that CPU's name into the shared query state.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class DetailItemContent(
    private val db: CpuDb,
    private val top: Cpu,
    private val trackDelegate: androidx.compose.runtime.MutableState<Track>,
    private val queryDelegate: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val track = trackDelegate.value
        // Remembered without keys, so one callback lasts for the whole composition; it stays
        // correct because it writes through the delegate rather than capturing a value.
        val onSelect: (Cpu) -> Unit = remember {
            {
                queryDelegate.value = it.name
            }
        }

        DetailCard(
            db = db,
            top = top,
            track = track,
            onSelect = onSelect,
        )
    }
}
