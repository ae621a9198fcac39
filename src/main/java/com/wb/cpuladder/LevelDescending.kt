/*
 * Passing b before a to compareTo puts level 5 ahead of 3.
 */
package com.wb.cpuladder

/** 等级降序比较器 */
internal class LevelDescending : Comparator<Pet> {
    override fun compare(a: Pet, b: Pet) = b.level.compareTo(a.level)
}
