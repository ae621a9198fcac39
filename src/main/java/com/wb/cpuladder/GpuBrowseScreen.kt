/*
 * Shows the GPU ladder: a search box, a kind chip row and a vendor chip row. Below them is a lazy
 * list of matches sorted by GpuIdxDescendingComparator, with a detail card on top while a GPU is
 * picked. The query, kind, vendor and picked state live here, and the remembered callbacks handed
 * to the chip, detail and row items are how they change. Each recomposition reruns db.searchGpu
 * with the three filters. GpuBrowseRow and GpuDetailCard draw a list row and the detail card.
 */
package com.wb.cpuladder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 显卡天梯：搜索、类别与厂商筛选、按性能指数排序的列表，点开一块看详情。 */
@Composable
fun GpuBrowseScreen(db: CpuDb) {
    var query by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("") }
    var vendor by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<Gpu?>(null) }
    // remember keeps one lambda instance per callback across recompositions. Each lambda writes
    // through the delegated state, so the captured setter always updates the current value.
    val onKind: (String) -> Unit = remember { { kind = it } }
    val onVendor: (String) -> Unit = remember { { vendor = it } }
    val onQuery: (String) -> Unit = remember { { query = it } }
    // 再点已选中的显卡（或详情卡的关闭）收起详情
    val onPick: (Gpu) -> Unit = remember { { g -> picked = if (picked?.id == g.id) null else g } }
    // Both lists are fetched without the current query or filters as arguments.
    val kinds = db.getGpuKinds()
    val vendors = db.getGpuVendors()
    // Filtering and sorting run again on every recomposition; nothing caches the list.
    val list = db.searchGpu(query, kind, vendor).sortedWith(GpuIdxDescendingComparator())

    Column {
        OutlinedTextField(query, onQuery, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("搜显卡，如 4060 / 7900XTX") })
        Spacer(Modifier.height(6.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A leading chip comes before one item per kind, and the key helper is given the kind
            // string itself as the key.
            item { with(GpuBrowseKindItem(kinds, db, vendor, kind, onKind)) { Content() } }
            items(kinds.size, key = GpuBrowseKindKeyOf({ it }, kinds), contentType = GpuBrowseKindContentTypeOf(GpuBrowseKindDefaultContentType, kinds)) { i ->
                GpuBrowseKindItem(kinds, db, vendor, kind, onKind)(this, i)
            }
        }
        Spacer(Modifier.height(6.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The vendor row reuses the kind row's key and content-type helpers, applied to the
            // vendor list.
            item { with(GpuBrowseVendorItem(vendors, db, kind, vendor, onVendor)) { Content() } }
            items(vendors.size, key = GpuBrowseKindKeyOf({ it }, vendors), contentType = GpuBrowseKindContentTypeOf(GpuBrowseKindDefaultContentType, vendors)) { i ->
                GpuBrowseVendorItem(vendors, db, kind, vendor, onVendor)(this, i)
            }
        }
        LazyColumn(contentPadding = PaddingValues(top = 6.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The detail item has the fixed key "picked" and exists only while picked is non-null,
            // placed above the count label.
            picked?.let { g ->
                item(key = "picked") { with(GpuBrowsePickItem(db, g, onPick, onQuery, onKind, onVendor)) { Content() } }
            }
            item { with(GpuBrowseCountLabelFirst(list)) { Content() } }
            // Rows are keyed by GPU id, and picked is passed in so the chosen row is drawn as
            // selected.
            items(list.size, key = GpuBrowseItemKey({ it.id }, list), contentType = GpuBrowseGpuContentTypeOf(GpuBrowseGpuDefaultContentType, list)) { i ->
                GpuBrowseGpuItem(list, db, picked, onPick)(this, i)
            }
        }
    }
}

/** 显卡一行：档位、名字、厂商与显存、性能指数；选中时描蓝边。 */
@Composable
fun GpuBrowseRow(db: CpuDb, g: Gpu, selected: Boolean, onClick: () -> Unit) {
    // The right column shows idx, the value the browser list is sorted by; the subtitle joins
    // vendor, VRAM text and year.
    RankRow(db.tierOf(g.tier), g.name, "${gpuVendorOf(g)} · ${g.vramText} · ${g.year}", "${g.idx}", selected, onClick = onClick)
}

/** 显卡详情卡：规格、用途与结论；可关闭，也可按型号重新搜索。 */
@Composable
fun GpuDetailCard(db: CpuDb, gpu: Gpu, onPick: () -> Unit, onQueryChange: (String) -> Unit) {
    val tier = db.tierOf(gpu.tier)
    Column(Modifier.card(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(gpu.name, color = C_Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TierBadge(tier)
            // The close button only calls onPick; what closing means is left to the caller.
            TextButton("关闭", C_Ink3, onPick)
        }
        Text("${gpuVendorOf(gpu)} · ${gpu.kind} · ${tier.name}", color = hexColor(tier.color), fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        Text("性能指数 ${gpu.idx} · 显存 ${gpu.vramText} · ${gpu.year} 年", color = C_Ink2, fontSize = 12.sp)
        if (gpu.bestFor.isNotEmpty()) Text(gpu.bestFor, color = C_Ink, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        UseLines(gpu.uses)
        // Uses the first entry of keys, or the full name when keys is empty; tapping puts that
        // text into the query.
        val key = gpu.keys.firstOrNull() ?: gpu.name
        TextButton("搜同型号「$key」", onClick = { onQueryChange(key) })
    }
}
