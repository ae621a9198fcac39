/*
 * Holds the app's shared colour constants and turns hex colour strings from the data into Compose
 * colours.
 */
package com.wb.cpuladder

import androidx.compose.ui.graphics.Color

// 全局配色（与 PetWidgets 的 P_ 配色同值）
val C_Bg = Color(0xFFF6F7FB)
val C_Surface = Color(0xFFFFFFFF)
val C_Ink = Color(0xFF101828)
val C_Ink2 = Color(0xFF475467)
val C_Ink3 = Color(0xFF98A2B3)
val C_Line = Color(0xFFEAECF0)
val C_Blue = Color(0xFF2F6BFF)
val C_Gold = Color(0xFFF5A524)
val C_Red = Color(0xFFE5484D)
val C_Green = Color(0xFF17B26A)

/** "#RRGGBB" 色值字符串（档位、花色、品质、属性色）→ Color。 */
fun hexColor(hex: String): Color = Color(android.graphics.Color.parseColor(hex))
