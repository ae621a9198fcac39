package com.wb.cpuladder

/**
 * Visible only in this file. No range is enforced on these floats.
 */
private data class SparkSeed(
    val x: Float,
    val phase: Float,
    val speed: Float,
    val size: Float,
)
