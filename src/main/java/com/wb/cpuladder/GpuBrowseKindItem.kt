/*
 * Draws GPU kind chips: invoke renders items[i], and Content renders a leading all-kinds chip that
 * selects the empty kind; both pass the vendor to gpuCount, with an empty vendor turned into null.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** [GpuBrowseScreen] 类别行 items 的单项内容：显示类别 chip 及其显卡数，点击回调按类别名发送。 */
class GpuBrowseKindItem(
    private val items: List<String>,
    private val db: CpuDb,
    private val vendor: String,
    private val kind: String,
    private val onKind: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val k = items[i]
        // kind is a remember key because the click handler captures it, and a stale value would
        // break the toggle.
        GpuKindChip(k, db.gpuCount(k, vendor.ifEmpty { null }), kind == k, remember(onKind, kind, k) { GpuBrowseKindClick(onKind, kind, k) })
    }

    @Composable
    fun LazyItemScope.Content() {
        val n = db.gpuCount(null, vendor.ifEmpty { null })
        GpuKindChip("全部", n, kind == "", remember(onKind) { { onKind("") } })
    }
}
