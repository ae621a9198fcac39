package com.wb.cpuladder

private class GpuBrowsePickClick(
    private val onPick: (Gpu) -> Unit,
    private val gpu: Gpu,
) : () -> Unit {
    override fun invoke() {
        // Passes the gpu captured at construction, not any later selection.
        onPick(gpu)
    }
}
