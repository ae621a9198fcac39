package com.wb.cpuladder

private object NullContentType : (Any?) -> Nothing? {
    /**
     * Maps every item, null included, to the same null result.
     */
    override operator fun invoke(item: Any?) = null
}
