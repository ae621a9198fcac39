/*
 * Turns a per-GPU key function into a lookup by list index.
 */
package com.wb.cpuladder

internal class GpuBrowseItemKey(
    private val key: (Gpu) -> Any,
    private val items: List<Gpu>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
