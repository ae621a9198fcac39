/*
 * Renders the GPU row at index i, shown as selected when its id matches the id of picked.
 */
package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** [GpuBrowseScreen] 显卡列表 items 的单项内容：按 id 标出已选中的显卡，点击回调发送该显卡。 */
class GpuBrowseGpuItem(
    private val items: List<Gpu>,
    private val db: CpuDb,
    private val picked: Gpu?,
    private val onPick: (Gpu) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val g = items[i]
        // remember keyed on onPick and g keeps one click object per row until either of them
        // changes.
        GpuBrowseRow(db, g, picked?.id == g.id, remember(onPick, g) { GpuBrowsePickClick(onPick, g) })
    }
}
