/*
 * Draws a full-width, rounded, outlined button that calls the onClose callback given by its owner
 * each time it is tapped.
 */
package com.wb.cpuladder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

// Button at the end of the list that leaves the account screen.
internal class AccountScreenCloseItem(private val onClose: () -> Unit) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // Modifier order matters here: clip comes before background so the fill and the tap ripple
        // stay inside the 12 dp corners. clickable comes before padding, so the 13 dp vertical
        // padding is part of the tap area.
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C_Surface).border(1.dp, C_Line, RoundedCornerShape(12.dp)).clickable { onClose() }.padding(vertical = 13.dp), contentAlignment = Alignment.Center) {
            // The label is centered by the Box's contentAlignment.
            Text("返回天梯榜", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, color = C_Blue)
        }
    }
}
