/*
 * Toggles the vendor filter: if vendor equals option it sends empty, otherwise it sends option.
 */
package com.wb.cpuladder

internal class GpuBrowseVendorClick(
    private val onVendor: (String) -> Unit,
    private val vendor: String,
    private val option: String,
) : () -> Unit {
    override fun invoke() {
        onVendor(if (vendor == option) "" else option)
    }
}
