/*
 * Maps a list index to a key by applying the key function to that item.
 */
package com.wb.cpuladder

private class ItemKeyLookup2(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
