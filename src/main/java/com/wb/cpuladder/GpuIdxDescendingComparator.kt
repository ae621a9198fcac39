package com.wb.cpuladder

// 按 idx 从大到小排序 Gpu。
class GpuIdxDescendingComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped for descending order; non-Gpu elements throw ClassCastException.
     */
    override fun compare(a: T, b: T) = compareValues((b as Gpu).idx, (a as Gpu).idx)
}
