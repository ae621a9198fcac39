package com.wb.cpuladder

/**
 * One floating spark of FloatingSparks. No range is enforced on these floats.
 */
internal data class SparkSeed(
    val x: Float,
    val phase: Float,
    val speed: Float,
    val size: Float,
)
