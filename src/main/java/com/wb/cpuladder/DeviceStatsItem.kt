/*
 * Draws the device status card on the "Mine" page as two rows of three equal-width StatBox cells.
 * Values come from the precomputed MyVerdict and from DeviceChip hardware fields. The composable
 * does no calculation of its own beyond formatting and a few conditional subtitles, so ranks,
 * percentile and standing must already be filled in by the caller.
 */
package com.wb.cpuladder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 「我的」页中本机状态卡：两行各若干个 StatBox。
 */
@Composable
internal fun DeviceStatsItem(
    verdict: MyVerdict,
    tierColor: Color,
    chip: DeviceChip,
) {
    // The same 16.dp rounded shape is used for both clip and border, so the background and outline
    // line up.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(C_Surface)
            .border(1.dp, C_Line, RoundedCornerShape(16.dp))
            .padding(14.dp)
    ) {
        // 性能分 / 排名 / 超越百分比
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // Only the score cell takes tierColor as tint; the other cells use StatBox's default
            // tint.
            StatBox(
                k = "性能分",
                v = "${verdict.score}",
                s = verdict.tierName,
                modifier = Modifier.weight(1.0f),
                tint = tierColor,
            )
            StatBox(
                k = verdict.rankLabel,
                v = "#${verdict.rankCurrent}",
                s = "共 ${verdict.rankTotal} 款",
                modifier = Modifier.weight(1.0f),
            )
            // %.0f rounds the percentile to a whole number, and %% prints a literal percent sign.
            // For example, 87.6 is shown as "88%".
            StatBox(
                k = "超越",
                v = String.format("%.0f%%", verdict.percentile),
                s = verdict.rankSubLabel,
                modifier = Modifier.weight(1.0f),
            )
        }
        Spacer(modifier = Modifier.height(7.dp))
        // 移动设备显示发布年份，否则显示移动端排名；随后是机型站位与核心数
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // Mobile chips show their release year in the first cell of the second row, and other
            // chips show their rank among mobile chips there, so the second row always keeps three
            // cells.
            if (verdict.isMobile) {
                StatBox(
                    k = "发布年份",
                    v = "${chip.chip?.year ?: 0}",
                    s = if ((chip.chip?.year ?: 0) >= 2025)
                        "当年新款"
                    else
                        "已发布 ${2026 - (chip.chip?.year ?: 2026)} 年",
                    modifier = Modifier.weight(1.0f),
                )
            } else {
                StatBox(
                    k = "移动端排名",
                    v = "#${verdict.rankArm}",
                    s = "共 ${verdict.totalArm} 款",
                    modifier = Modifier.weight(1.0f),
                )
            }
            StatBox(
                k = "机型站位",
                v = verdict.standing,
                s = if (verdict.yearsOld == 0) "刚发布" else "距今 ${verdict.yearsOld} 年",
                modifier = Modifier.weight(1.0f),
            )
            // When bigCoreMaxMhz is positive, the subtitle shows the top frequency. When it is
            // zero or negative, it falls back to the cpuAbi string.
            StatBox(
                k = "核心数",
                v = "${chip.totalCores}",
                s = if (chip.bigCoreMaxMhz > 0) "最高 ${chip.bigCoreMaxMhz} MHz" else chip.cpuAbi,
                modifier = Modifier.weight(1.0f),
            )
        }
    }
}
