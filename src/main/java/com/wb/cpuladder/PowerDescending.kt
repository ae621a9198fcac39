/*
 * Passing b before a to compareTo puts power 90 ahead of 70.
 */
package com.wb.cpuladder

/** 战力降序比较器 */
internal class PowerDescending : Comparator<Pet> {
    override fun compare(a: Pet, b: Pet) = b.power.compareTo(a.power)
}
