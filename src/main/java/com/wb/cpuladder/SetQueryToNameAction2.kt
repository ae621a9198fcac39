/*
 * A no-argument action that writes the given CPU's name into the shared query state when invoked.
 */
package com.wb.cpuladder

private class SetQueryToNameAction2(
    private val cpu: Cpu,
    private val queryDelegate: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        queryDelegate.value = cpu.name
    }
}
