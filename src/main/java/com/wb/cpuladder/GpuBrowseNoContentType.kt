package com.wb.cpuladder

// Default content type for GPU list items: none.
private object GpuBrowseNoContentType : (Gpu) -> Any? {
    /**
     * Null puts every GPU item in the lazy list's single default content type.
     */
    override fun invoke(item: Gpu) = null
}
