package com.wb.cpuladder

/** [GpuBrowseScreen] 显卡列表 items 的默认 contentType：恒为 null。 */
object GpuBrowseGpuDefaultContentType : (Any) -> Any? {
    /**
     * Ignores its argument, so every item shares one null content type.
     */
    override fun invoke(p1: Any): Any? = null
}
