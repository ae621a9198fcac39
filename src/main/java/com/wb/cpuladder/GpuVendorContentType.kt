package com.wb.cpuladder

/**
 * ContentType function for the GPU vendor LazyRow: maps an item index to the content type of that vendor.
 */
class GpuVendorContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Index must match the list the LazyRow renders, otherwise indexing throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
