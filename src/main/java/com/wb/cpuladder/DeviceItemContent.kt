/*
 * Renders one rounded, bordered spec card for a lazy list item. The nullable profile.spec decides
 * the badge colour and label, which rows appear, where the chip name comes from, and whether a
 * closing note about system-read values is shown.
 */
package com.wb.cpuladder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the profile and chip that one card displays; chip is consulted only for the chip name when
 * the profile has no spec.
 */
internal class DeviceItemContent(
    private val profile: DeviceProfile,
    private val chip: DeviceChip,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Read once so every branch below agrees; null means the device has no catalog entry.
        val spec = profile.spec
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(C_Surface).border(1.dp, C_Line,
            RoundedCornerShape(14.dp)).padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("整机规格", color = C_Ink3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(6.dp))
                Box(Modifier.clip(RoundedCornerShape(4.dp))
                    .background(if (spec != null) C_Green.copy(.13f) else C_Ink3.copy(.12f))
                    .padding(horizontal = 5.dp, vertical = 1.dp)) {
                    Text(
                        if (spec != null) "官方公开参数" else "系统读取值",
                        color = if (spec != null) C_Green else C_Ink3,
                        fontSize = 8.5.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            Spacer(Modifier.height(9.dp))
            SpecRow("机型", profile.displayName)
            // A year of 0 or less is treated as unknown, so a spec with year 0 shows no launch
            // row.
            if (spec != null && spec.year > 0) SpecRow("上市", "${spec.year} 年")
            // Without a spec, the system-reported chip name stands in for the catalog SoC.
            SpecRow("芯片", if (spec != null) spec.soc else chip.chipName)
            SpecRow("内存 / 存储", profile.memText)
            SpecRow("屏幕", profile.screenText)
            // The battery row exists only for catalog devices.
            if (spec != null) SpecRow("电池 / 充电", profile.batteryText)
            SpecRow("系统", profile.android)
            // This note appears only in the no-spec case, warning that the values above may differ
            // from rated figures.
            if (spec == null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "这台机型还没进规格库，下面显示的是系统读取值（可能因 ROM 改写而不等于标称参数）",
                    color = C_Ink3,
                    fontSize = 9.5.sp,
                    lineHeight = 14.sp
                )
            }
        }
    }
}
