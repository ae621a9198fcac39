package com.wb.cpuladder

/** 宠物变异（名称、图标、颜色）。 */
data class PetVariant(val name: String, val emoji: String, val colorHex: String)
