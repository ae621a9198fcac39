/*
 * Shows GpuDetailCard for the picked GPU with two remembered callbacks: one sends picked back to
 * onPick, and the other sets a new query and clears the kind and vendor filters.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class GpuBrowsePickItem(
    private val db: CpuDb,
    private val picked: Gpu,
    private val onPick: (Gpu) -> Unit,
    private val onQuery: (String) -> Unit,
    private val onKind: (String) -> Unit,
    private val onVendor: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        val onPickClick = remember(onPick, picked) { { onPick(picked) } }
        // The keys list every captured callback, so a replaced callback is never held stale.
        val onQueryChange = remember(onQuery, onKind, onVendor) {
            { n: String ->
                onQuery(n)
                onKind("")
                onVendor("")
            }
        }
        GpuDetailCard(db, picked, onPickClick, onQueryChange)
    }
}
