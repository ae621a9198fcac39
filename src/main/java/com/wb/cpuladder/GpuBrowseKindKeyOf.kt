package com.wb.cpuladder

/** [GpuBrowseScreen] 类别行 items：按 index 取对应项的 key。 */
class GpuBrowseKindKeyOf(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
