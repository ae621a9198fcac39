/*
 * A click handler that sends its fixed gpu to onPick.
 */
package com.wb.cpuladder

internal class GpuBrowsePickClick(
    private val onPick: (Gpu) -> Unit,
    private val gpu: Gpu,
) : () -> Unit {
    override fun invoke() {
        onPick(gpu)
    }
}
