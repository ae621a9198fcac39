/*
 * Three fixed tracks, each paired with a label string.
 */
package com.wb.cpuladder

/**
 * Declaration order sets each constant's ordinal and the order of entries.
 */
enum class Track(val label: String) {
    PROD("生产力"),
    GAME("游戏"),
    ARM("性能"),
}
