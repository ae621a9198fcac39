/*
 * Maps a list index to a content type by applying the function to the item at that index.
 */
package com.wb.cpuladder

internal class ContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
