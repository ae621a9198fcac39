/*
 * Turns a per-GPU content-type function into a lookup by list index.
 */
package com.wb.cpuladder

private class GpuBrowseContentType(
    private val contentType: (Gpu) -> Any?,
    private val items: List<Gpu>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
