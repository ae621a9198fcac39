/*
 * Builds the "my device" page from one verdict, computed from the database, the detected chip and
 * the device profile. The verdict supplies every text and the tier colour that tints the heading
 * and the position bar. The detected chip fills the recognition card. The cross-platform card
 * appears only when the chip matched a ladder entry, and its tap callback lets AppScreen open that
 * chip on the ladder. SpecRow and StatBox give the row and tile shapes for spec tables and status
 * cards.
 */
package com.wb.cpuladder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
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

/** "我的"页：这台设备的芯片识别、水平结论、状态卡、整机规格与跨平台对应。 */
@Composable
fun MyDeviceScreen(db: CpuDb, chip: DeviceChip, profile: DeviceProfile, onOpenChip: (Cpu) -> Unit, onBack: () -> Unit) {
    // Recomputed on every recomposition and not remembered, so it always reflects the current db,
    // chip and profile.
    val verdict = verdictOf(db, chip, profile)
    // tierColor must be a "#RRGGBB" string for hexColor to parse it.
    val tint = hexColor(verdict.tierColor)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { TextButton("← 返回天梯榜", onClick = onBack) }
        item {
            Column(Modifier.card(16.dp)) {
                Text(verdict.cardTitle, color = C_Ink3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 6.dp)) {
                    Text(verdict.tierId, color = tint, fontSize = 30.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(verdict.tierName, color = tint, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(verdict.tierLabel, color = C_Ink3, fontSize = 10.sp)
                    }
                }
                Text(verdict.headline, color = C_Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(verdict.detail, color = C_Ink2, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(vertical = 6.dp))
                // 站位条：左端入门、右端天花板，按百分位标出本机位置
                Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(C_Line)) {
                    // The width is percentile / 100, clamped to 0.02..1. A percentile of 0 still
                    // draws a 2% sliver in the tier colour, and 100 or more fills the whole track.
                    Box(Modifier.fillMaxWidth((verdict.percentile / 100).toFloat().coerceIn(0.02f, 1f)).fillMaxHeight()
                        .clip(RoundedCornerShape(4.dp)).background(tint))
                }
                Row {
                    Text(verdict.barLeft, color = C_Ink3, fontSize = 9.5.sp, modifier = Modifier.weight(1f))
                    Text(verdict.barRight, color = C_Ink3, fontSize = 9.5.sp)
                }
                // The heading appears only when there is at least one advice line. With an empty
                // list, the bullet loop below draws nothing.
                if (verdict.advice.isNotEmpty()) SectionLabel("适合做什么")
                verdict.advice.forEach { Text("· $it", color = C_Ink2, fontSize = 11.5.sp) }
                UseLines(verdict.uses)
            }
        }
        item { DeviceStatsItem(verdict, tint, chip) }
        // The DeviceItemContent built from the profile and chip is invoked inside this list item.
        item { with(DeviceItemContent(profile, chip)) { invoke() } }
        item {
            Column(Modifier.card()) {
                Text("芯片识别", color = C_Ink3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Text(chip.chipName, color = C_Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(levelText(chip.level), color = hexColor(levelColor(chip.level)), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(chip.source, color = C_Ink2, fontSize = 11.sp)
                Text("平台 ${chip.socModel} · ${chip.socVendor} · ${chip.cpuAbi}", color = C_Ink3, fontSize = 10.sp)
            }
        }
        // Only a chip matched to a database entry gets the cross-platform card. onOpenChip is
        // passed through, so a tap there makes AppScreen switch section and track, fill the query
        // with the chip name and show the ladder.
        if (chip.chip != null) item { CrossCardItem(db, chip, onOpenChip) }
    }
}

/** 规格表一行：左键名，右取值。 */
@Composable
fun SpecRow(k: String, v: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        // The fixed 82 dp key column keeps the values of consecutive rows lined up.
        Text(k, color = C_Ink3, fontSize = 11.5.sp, modifier = Modifier.width(82.dp))
        Text(v, color = C_Ink, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
    }
}

/** 状态卡里的一格：标题、主值（可着色）、小字说明。 */
@Composable
fun StatBox(k: String, v: String, s: String, modifier: Modifier = Modifier, tint: Color = C_Ink) {
    Column(modifier.clip(RoundedCornerShape(10.dp)).background(C_Bg).padding(8.dp)) {
        Text(k, color = C_Ink3, fontSize = 9.5.sp)
        Text(v, color = tint, fontSize = 16.sp, fontWeight = FontWeight.Black)
        // The caption is limited to one line, so a long caption cannot make the tile taller.
        Text(s, color = C_Ink3, fontSize = 9.sp, maxLines = 1)
    }
}
