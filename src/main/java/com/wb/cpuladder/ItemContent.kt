/*
 * Draws the CPU row at a given index of a lazy list, and clicking the row writes that CPU's name
 * into the shared query state.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ItemContent(
    private val items: List<Cpu>,
    private val db: CpuDb,
    private val trackDelegate: androidx.compose.runtime.MutableState<Track>,
    private val queryDelegate: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cpu = items[index]
        val track = trackDelegate.value
        // Keyed on cpu so that when a reused slot's index points at a different CPU, the callback
        // is rebuilt instead of keeping the old name.
        val onClick = remember(cpu) {
            {
                queryDelegate.value = cpu.name
            }
        }

        CompactRow(
            db = db,
            c = cpu,
            track = track,
            rank = 0,
            onClick = onClick,
        )
    }
}
