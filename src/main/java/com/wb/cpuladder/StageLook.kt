/*
 * Pet appearance for one stage: an emoji and its size in sp.
 */
package com.wb.cpuladder

data class StageLook(val emoji: String, val sizeSp: Int)
