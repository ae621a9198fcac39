package com.wb.cpuladder

// 按 idx 从大到小排序 Gpu。
class GpuIdxDescendingComparator : Comparator<Gpu> {
    /**
     * Arguments are swapped for descending order.
     */
    override fun compare(a: Gpu, b: Gpu) = compareValues(b.idx, a.idx)
}
