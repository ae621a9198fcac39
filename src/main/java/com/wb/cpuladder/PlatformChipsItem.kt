/*
 * Draws one chip per lazy list index from the (name, count) pairs. Tapping only reports the name
 * through onSelect; the highlight moves only once a new instance is built with that name as
 * selected.
 */
package com.wb.cpuladder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Platform filter chip: one per (platform, count) pair, highlighted when it is the selected platform. */
internal class PlatformChipsItem(
  private val items: List<Pair<String, Int>>,
  private val selected: String,
  private val onSelect: (String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    // i must lie in 0 until items.size, or the lookup throws.
    val (name, count) = items[i]
    // Exact string match, so pairs that share a name all highlight together.
    val sel = selected == name
    // Clip comes before background so the fill follows the rounded corners, and clickable comes
    // before padding so the padded area is tappable too.
    Box(
      modifier = Modifier
        .clip(RoundedCornerShape(9.dp))
        .background(if (sel) C_Ink else C_Surface)
        .border(1.dp, if (sel) C_Ink else C_Line, RoundedCornerShape(9.dp))
        .clickable { onSelect(name) }
        .padding(horizontal = 12.dp, vertical = 7.dp),
      contentAlignment = Alignment.TopStart,
    ) {
      // For the pair ("PC", 12) the label reads "PC 12".
      Text(
        text = "$name $count",
        fontSize = 12.sp,
        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
        color = if (sel) Color.White else C_Ink2,
      )
    }
  }
}
