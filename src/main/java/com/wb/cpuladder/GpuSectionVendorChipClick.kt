/*
 * Sends v as the new vendor, or "" when v is already selected, so a second tap clears it.
 */
package com.wb.cpuladder

/** [GpuSection] 厂商行每个 chip 的点击回调：再次点击已选中的厂商时取消选择。 */
internal class GpuSectionVendorChipClick(
    private val onGpuVendor: (String) -> Unit,
    private val gpuVendor: String,
    private val v: String,
) : () -> Unit {
    override fun invoke() = onGpuVendor(if (gpuVendor == v) "" else v)
}
