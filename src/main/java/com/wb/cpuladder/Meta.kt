/*
 * A plain record of version, update, benchmark and score metadata.
 */
package com.wb.cpuladder

data class Meta(
    val version: String, val updated: String, val benchmark: String,
    val total: Int, val maxScore: Int, val estimatedBefore: Int, val note: String
)
