package com.wb.cpuladder

/**
 * Key function for the GPU kind LazyRow: maps an item index to the key of that kind.
 */
class GpuKindKey(private val key: (String) -> Any, private val items: List<String>) : (Int) -> Any {
    /**
     * Index must be valid for the list given to the LazyRow, otherwise indexing throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
