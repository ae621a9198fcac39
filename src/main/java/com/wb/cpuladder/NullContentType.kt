/*
 * A function that ignores its argument and always returns null.
 */
package com.wb.cpuladder

internal object NullContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?) = null
}
