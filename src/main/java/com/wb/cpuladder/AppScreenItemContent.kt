/*
 * Draws the CPU at a lazy-list index with CompactRow and the current track, and wires its click to
 * SetQueryToNameAction on the shared query state.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

@Suppress("FunctionName") internal class AppScreenItemContent(
    private val items: List<Cpu>,
    private val db: CpuDb,
    private val trackDelegate: MutableState<Track>,
    private val queryDelegate: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val cpu = items[index]
        val track by trackDelegate
        // Keyed on cpu, so the handler is rebuilt only when this row's item changes.
        val onClick = remember(cpu) { SetQueryToNameAction(cpu, queryDelegate) }
        CompactRow(db, cpu, track, 0, onClick)
    }
}
