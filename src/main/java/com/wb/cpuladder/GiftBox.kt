/*
 * Wraps a gift box count; only a positive count counts as having any.
 */
package com.wb.cpuladder

/** 礼盒数量。 */
data class GiftBox(val count: Int) {
    val hasAny get() = count > 0
}
