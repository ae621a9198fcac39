/*
 * Used only when the wrapped comparator ties, for example equal levels with power 90 sorting
 * before 70.
 */
package com.wb.cpuladder

/** 在指定的 Comparator 结果为 0 时，按战力降序 */
internal class PowerThenDescending(private val thenByDescending: Comparator<Pet>) : Comparator<Pet> {
    override fun compare(a: Pet, b: Pet): Int =
        thenByDescending.compare(a, b).let { r -> if (r != 0) r else b.power.compareTo(a.power) }
}
