package com.wb.cpuladder

/**
 * ContentType for the GPU kind LazyRow items: always null.
 */
object GpuKindNoContentType : (Any?) -> Nothing? {
    /**
     * Every item reports null, so no item is set apart by content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
