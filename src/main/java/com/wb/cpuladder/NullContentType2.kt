/*
 * A function that ignores its argument and always returns null.
 */
package com.wb.cpuladder

private object NullContentType2 : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?) = null
}
