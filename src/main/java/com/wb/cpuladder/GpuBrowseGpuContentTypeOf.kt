package com.wb.cpuladder

/** [GpuBrowseScreen] 显卡列表 items：按 index 取对应显卡的 contentType。 */
class GpuBrowseGpuContentTypeOf(
    private val contentType: (Gpu) -> Any?,
    private val items: List<Gpu>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
