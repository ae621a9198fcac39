/*
 * Toggles the kind filter: clicking the already selected option sends empty, any other option
 * sends that option.
 */
package com.wb.cpuladder

internal class GpuBrowseKindClick(
    private val onKind: (String) -> Unit,
    private val kind: String,
    private val option: String,
) : () -> Unit {
    override fun invoke() {
        onKind(if (kind == option) "" else option)
    }
}
