/*
 * Sends k as the new kind, or "" when k is already selected, so a second tap clears it.
 */
package com.wb.cpuladder

/** [GpuSection] 类别行每个 chip 的点击回调：再次点击已选中的类别时取消选择。 */
internal class GpuSectionKindChipClick(
    private val onGpuKind: (String) -> Unit,
    private val gpuKind: String,
    private val k: String,
) : () -> Unit {
    override fun invoke() = onGpuKind(if (gpuKind == k) "" else k)
}
