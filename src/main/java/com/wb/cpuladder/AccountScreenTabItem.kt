/*
 * Draws a two-segment pill switch whose selection is read from and written to the shared
 * MutableState tab. Any composable reading that state recomposes when a segment is tapped, and
 * indices 0 and 1 follow the label list order.
 */
package com.wb.cpuladder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Segmented switch between the two account tabs; the selected index lives in tab.
internal class AccountScreenTabItem(private val tab: MutableState<Int>) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // The 4 dp padding leaves each segment 30 dp tall inside the 38 dp track, and the 9 dp
        // segment corners nest inside the 12 dp outer ones.
        Row(Modifier.fillMaxWidth().height(38.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFEDEFF5)).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // The list position is the tab index, so a tab value outside 0..1 highlights neither
            // segment.
            listOf("我的硬件", "硬件广场").forEachIndexed { i, label ->
                val sel = tab.value == i
                // weight(1f) splits the width evenly, and unselected segments show the track
                // through a transparent background.
                Box(Modifier.weight(1f).fillMaxSize().clip(RoundedCornerShape(9.dp)).background(if (sel) C_Surface else Color.Transparent).clickable { tab.value = i }, contentAlignment = Alignment.Center) {
                    Text(label, fontSize = 12.5.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal, color = if (sel) C_Ink else C_Ink3)
                }
            }
        }
    }
}
