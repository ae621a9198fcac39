/*
 * Used only when the wrapped comparator ties, for example equal power with 12 wins sorting before
 * 8.
 */
package com.wb.cpuladder

/** 在指定的 Comparator 结果为 0 时，按胜场数降序 */
internal class WinsThenDescending(private val thenByDescending: Comparator<Pet>) : Comparator<Pet> {
    override fun compare(a: Pet, b: Pet): Int =
        thenByDescending.compare(a, b).let { r -> if (r != 0) r else b.wins.compareTo(a.wins) }
}
