/*
 * Connects the GPU section of a lazy list to five shared mutable states. On each call it reads the
 * selected GPU, picker visibility, query, kind and vendor from those states and passes them to
 * GpuSection. It also passes callbacks that write back to the same states, so each change triggers
 * recomposition and the section reads fresh values on the next call.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class GpuSectionItem(
    private val db: CpuDb,
    private val top: Cpu,
    private val selectedGpuDelegate: androidx.compose.runtime.MutableState<Gpu?>,
    private val showGpuPickerDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val gpuQueryDelegate: androidx.compose.runtime.MutableState<String>,
    private val gpuKindDelegate: androidx.compose.runtime.MutableState<String>,
    private val gpuVendorDelegate: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val gpu = selectedGpuDelegate.value
        val showGpuPicker = showGpuPickerDelegate.value
        val gpuQuery = gpuQueryDelegate.value
        val gpuKind = gpuKindDelegate.value
        val gpuVendor = gpuVendorDelegate.value
        // Each callback is remembered without keys, which is sound because it only touches the
        // delegates and never the values read above.
        val onQueryChange: (String) -> Unit = remember {
            { gpuQueryDelegate.value = it }
        }
        val onKindChange: (String) -> Unit = remember {
            { gpuKindDelegate.value = it }
        }
        val onVendorChange: (String) -> Unit = remember {
            { gpuVendorDelegate.value = it }
        }
        // Reads the flag at click time, so two clicks return the picker to its previous
        // visibility.
        val onTogglePicker = remember {
            { showGpuPickerDelegate.value = !showGpuPickerDelegate.value }
        }
        // Selecting a GPU closes the picker and empties the GPU query so a reopened picker starts
        // unfiltered; the kind and vendor filters are kept.
        val onSelectGpu: (Gpu) -> Unit = remember {
            {
                selectedGpuDelegate.value = it
                showGpuPickerDelegate.value = false
                gpuQueryDelegate.value = ""
            }
        }
        // Clearing hides the picker but leaves the query, kind and vendor untouched.
        val onClearGpu = remember {
            {
                selectedGpuDelegate.value = null
                showGpuPickerDelegate.value = false
            }
        }

        GpuSection(
            db = db,
            top = top,
            gpu = gpu,
            showGpuPicker = showGpuPicker,
            gpuQuery = gpuQuery,
            gpuKind = gpuKind,
            gpuVendor = gpuVendor,
            onQueryChange = onQueryChange,
            onKindChange = onKindChange,
            onVendorChange = onVendorChange,
            onTogglePicker = onTogglePicker,
            onSelect = onSelectGpu,
            onClear = onClearGpu,
        )
    }
}
