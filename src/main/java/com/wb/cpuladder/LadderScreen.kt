/*
 * Lays out the main screen: a header with the app name, data version and pet, then account and
 * device buttons and a section switcher. Below that comes either the GPU browser or the CPU
 * ladder. Section, track and query come from the caller. The platform filter and GPU pairing state
 * are remembered here, so they outlive the CpuLadder subtree when the GPU section replaces it.
 * CpuLadder filters and sorts CPUs by section and track and shows a ranked list or search results
 * with detail and pairing cards. The card modifier, TextButton, RankRow, TierBadge and chips are
 * shared with other screens.
 */
package com.wb.cpuladder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 卡片外观：圆角白底细边框。 */
internal fun Modifier.card(radius: Dp = 14.dp): Modifier =
    fillMaxWidth().clip(RoundedCornerShape(radius)).background(C_Surface)
        .border(1.dp, C_Line, RoundedCornerShape(radius)).padding(14.dp)

/** 文字按钮。 */
@Composable
internal fun TextButton(text: String, color: Color = C_Blue, onClick: () -> Unit) {
    // Clipping before clickable keeps the ripple inside the rounded shape, and the padding after
    // clickable enlarges the tap area around the text.
    Text(text, color = color, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onClick() }.padding(horizontal = 8.dp, vertical = 6.dp))
}

/** 主屏：标题与数据版本、桌宠、入口，三个分区，x86 的轨道切换，平台筛选，搜索与列表。 */
@Composable
fun LadderScreen(
    db: CpuDb,
    section: MutableState<Section>,
    track: MutableState<Track>,
    query: MutableState<String>,
    pets: PetHost,
    onMine: () -> Unit,
    onAccount: () -> Unit,
) {
    // Platform filter for CPU lists. The all value keeps every chip in the pool, and it is reset
    // on each section change.
    val platform = remember { mutableStateOf("全部") }
    // GPU pairing state for the search detail. It is kept here rather than in CpuLadder, so the
    // chosen card and picker filters survive a visit to the GPU section.
    val selectedGpu = remember { mutableStateOf<Gpu?>(null) }
    val showGpuPicker = remember { mutableStateOf(false) }
    val gpuQuery = remember { mutableStateOf("") }
    val gpuKind = remember { mutableStateOf("") }
    val gpuVendor = remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.app_name), color = C_Ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Text("数据 ${db.meta.version} · ${db.meta.updated} 更新", color = C_Ink3, fontSize = 10.sp)
            }
            // With a pet, the floating pet opens its panel; without one, an empty button hatches a
            // pet.
            val pet = pets.pet.value
            if (pet != null) PetFloating(pet) { pets.panel.value = true } else PetEmptyButton { pets.hatch() }
        }
        Row(Modifier.padding(vertical = 4.dp)) {
            TextButton("我的设备", onClick = onMine)
            // Cloud.isSignedIn and Cloud.user are plain fields, not Compose state, so this label
            // reflects a sign-in only when the screen recomposes for another reason or is
            // re-entered.
            TextButton(if (Cloud.isSignedIn()) "账号 · ${Cloud.user}" else "登录 / 注册", onClick = onAccount)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Section.entries.forEach { s ->
                val sel = section.value == s
                // Each section tile takes an equal weight, and the selected one is drawn dark with
                // white text.
                Column(Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(if (sel) C_Ink else C_Surface)
                    .border(1.dp, if (sel) C_Ink else C_Line, RoundedCornerShape(10.dp))
                    .clickable {
                        // Platform names differ per pool, so the filter is reset. Choosing ARM
                        // forces the ARM track, and leaving ARM while on it falls back to PROD.
                        // For example, ARM to X86 sets PROD, while X86 on GAME to GPU keeps GAME,
                        // so returning to X86 shows the game ranking again.
                        section.value = s; platform.value = "全部"
                        if (s == Section.ARM) track.value = Track.ARM else if (track.value == Track.ARM) track.value = Track.PROD
                    }.padding(8.dp)) {
                    Text(s.label, color = if (sel) Color.White else C_Ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(s.sub, color = if (sel) Color.White.copy(alpha = 0.7f) else C_Ink3, fontSize = 9.sp, maxLines = 1)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The GPU section swaps the whole lower area for GpuBrowseScreen, which keeps its own
        // search state.
        if (section.value == Section.GPU) GpuBrowseScreen(db) else CpuLadder(db, section, track, query, platform, selectedGpu, showGpuPicker, gpuQuery, gpuKind, gpuVendor)
    }
}

/** CPU 分区：轨道、平台筛选、搜索框，以及天梯列表或搜索结果。 */
@Composable
private fun CpuLadder(
    db: CpuDb, section: MutableState<Section>, track: MutableState<Track>, query: MutableState<String>,
    platform: MutableState<String>, selectedGpu: MutableState<Gpu?>, showGpuPicker: MutableState<Boolean>,
    gpuQuery: MutableState<String>, gpuKind: MutableState<String>, gpuVendor: MutableState<String>,
) {
    Column {
        // Only X86 offers the production/game track switch; ARM always uses the ARM track set by
        // the section tiles.
        if (section.value == Section.X86) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(Track.PROD, Track.GAME).forEach { t -> GpuKindChip(t.label, null, track.value == t) { track.value = t } }
            }
            Spacer(Modifier.height(6.dp))
        }
        // x86 分区不含手机芯片；ARM 分区即 ARM 轨道
        val pool = db.sortedBy(track.value).filter { section.value == Section.ARM || it.armGroup != "mobile" }
        // The first chip counts the whole pool and is followed by one chip per platform with its
        // count. For example, a pool of 5 CPUs with 3 on platform A and 2 on B yields the all chip
        // with 5, then A with 3 and B with 2.
        val chips = listOf("全部" to pool.size) + pool.groupingBy { it.platform }.eachCount().toList()
        // Only the ladder uses this filter; search results below ignore it.
        val filtered = if (platform.value == "全部") pool else pool.filter { it.platform == platform.value }
        // The chip item is built once per recomposition and then invoked for each index in the
        // LazyRow.
        val platformChips = PlatformChipsItem(chips, platform.value) { platform.value = it }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(chips.size) { i -> platformChips(this, i) }
        }
        OutlinedTextField(
            value = query.value, onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), singleLine = true,
            placeholder = { Text("搜处理器，如 12400 / 9950X3D") },
        )
        // Search takes only the query, so results are not narrowed by section, track or platform.
        val results = if (query.value.isBlank()) emptyList() else db.search(query.value)
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A blank query shows the filtered ladder under a title, and any text switches the
            // list to search results.
            if (query.value.isBlank()) {
                item { SectionTitleItem(filtered, section, track)(this) }
                // Ladder rows are keyed by CPU id and share the content type "cpu".
                items(filtered.size, key = ItemKeyLookup({ (it as Cpu).id }, filtered), contentType = ContentTypeLookup({ "cpu" }, filtered)) { i ->
                    with(AppScreenItemContent(filtered, db, track, query)) { Content(i) }
                }
            } else if (results.isEmpty()) {
                // The no-match label repeats the query so the user sees what was searched.
                item { SectionLabel("没有找到「${query.value}」，换个型号关键字试试") }
            } else {
                // The first result becomes the detail card and the rest follow as plain rows;
                // results is non-empty in this branch, so first() has an element.
                val top = results.first()
                val others = results.drop(1)
                item(key = "detail") { DetailItemContent(db, top, track, query)(this) }
                // The GPU pairing card is left out in the ARM section, so ARM searches show only
                // detail and other matches.
                if (section.value != Section.ARM) {
                    item(key = "gpu") { GpuSectionItem(db, top, selectedGpu, showGpuPicker, gpuQuery, gpuKind, gpuVendor)(this) }
                }
                // The label item receives others, so it can reflect how many further matches there
                // are.
                item { OthersLabelItem(others)(this) }
                // Other matches are keyed by CPU id like the ladder rows but use NullContentType
                // instead of "cpu".
                items(others.size, key = ItemKeyLookup({ (it as Cpu).id }, others), contentType = NullContentType) { i ->
                    ItemContent(others, db, track, query)(this, i)
                }
            }
        }
    }
}

@Composable
fun SectionLabel(text: String) {
    Text(text, color = C_Ink3, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp, bottom = 2.dp))
}

/** 档位徽章：档位色浅底 + 档位字母。 */
@Composable
internal fun TierBadge(tier: Tier) {
    // The tier color is parsed once and used both for the letter and, at 14% alpha, for the
    // background.
    val c = hexColor(tier.color)
    Box(Modifier.clip(RoundedCornerShape(6.dp)).background(c.copy(alpha = 0.14f)).padding(horizontal = 7.dp, vertical = 2.dp)) {
        Text(tier.id, color = c, fontSize = 11.sp, fontWeight = FontWeight.Black)
    }
}

/** 天梯榜一行：档位、名字与规格、当前轨道的分数。 */
@Composable
fun CompactRow(db: CpuDb, c: Cpu, track: Track, rank: Int, onClick: () -> Unit) {
    // Tier and score both follow the given track. A rank above 0 becomes a lead like "#3", while 0
    // or below leaves lead empty and hides the rank column.
    RankRow(db.tierOf(db.tierIdOf(c, track)), c.name, "${c.brand} · ${c.cores} · ${c.year}", "${db.scoreOf(c, track)}",
        lead = if (rank > 0) "#$rank" else "", onClick = onClick)
}

/** 榜单行：可选名次、档位徽章、名字与小字、右侧分数；选中时描蓝边。 */
@Composable
internal fun RankRow(tier: Tier, title: String, sub: String, score: String, selected: Boolean = false, lead: String = "", onClick: () -> Unit) {
    // Unselected rows still draw a 1 dp border in the surface color, so selecting only recolors it
    // and the row size doesn't change.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (selected) C_Blue.copy(alpha = 0.08f) else C_Surface)
        .border(1.dp, if (selected) C_Blue else C_Surface, RoundedCornerShape(12.dp)).clickable { onClick() }
        .padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        // The rank column is a fixed 34 dp, so names line up between rows like #9 and #120; it is
        // dropped entirely when lead is empty.
        if (lead.isNotEmpty()) Text(lead, color = C_Ink3, fontSize = 11.sp, modifier = Modifier.width(34.dp))
        TierBadge(tier)
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = C_Ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = C_Ink3, fontSize = 10.sp)
        }
        Text(score, color = C_Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** 搜索命中的详情卡：分数、档位、规格、用途、近邻，以及 x86↔ARM 对应。 */
@Composable
fun DetailCard(db: CpuDb, top: Cpu, track: Track, onSelect: (Cpu) -> Unit) {
    // The badge tier comes from the current track, while the score line below always shows both
    // production and game scores with their tiers.
    val tier = db.tierOf(db.tierIdOf(top, track))
    Column(Modifier.card(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(top.name, color = C_Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TierBadge(tier)
        }
        Text("${tier.name} · ${tier.label} · ${top.brand} ${top.platform}", color = hexColor(tier.color), fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        Text("生产力 ${top.prodScore}（${top.prodTier}） · 游戏 ${top.gameScore}（${top.gameTier}）", color = C_Ink2, fontSize = 12.sp)
        Text("单核 ${top.st} · 多核 ${top.mt} · ${top.cores} 核/线程 · ${top.year} 年", color = C_Ink2, fontSize = 12.sp)
        if (top.bestFor.isNotEmpty()) Text(top.bestFor, color = C_Ink, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        UseLines(top.uses)
        // neighbors returns the two lists for the current track, and each entry shows its score
        // under that track.
        val (up, down) = db.neighbors(top, track)
        // up is reversed before down is appended, and the arrow depends on membership in up. For
        // example, up [A, B] and down [C] print B, A and C with arrows ↑, ↑, ↓. Tapping a
        // neighbour calls onSelect with it.
        if (up.isNotEmpty() || down.isNotEmpty()) {
            SectionLabel("同组近邻")
            (up.reversed() + down).forEach { n ->
                Text("${if (n in up) "↑" else "↓"} ${n.name} · ${db.scoreOf(n, track)}", color = C_Blue, fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth().clickable { onSelect(n) }.padding(vertical = 3.dp))
            }
        }
        // The cross-platform card is shown only when hasCross is set.
        if (top.hasCross) {
            Spacer(Modifier.height(8.dp))
            CrossCard(db, top, onSelect)
        }
    }
}

/** 典型任务行：任务名、速度档、耗时说明。 */
@Composable
internal fun UseLines(uses: List<Use>) {
    // Levels 1 to 3 map to three speed labels; any other lv, including 0, shows the not-suitable
    // label.
    uses.forEach { u ->
        val lv = when (u.lv) { 1 -> "勉强"; 2 -> "可以"; 3 -> "轻松"; else -> "不适合" }
        Text("${u.k}：$lv — ${u.t}", color = C_Ink2, fontSize = 11.5.sp)
    }
}

/** 跨平台对应卡：x86 芯片对应的同档 ARM 芯片（或反之），点击打开它。 */
@Composable
fun CrossCard(db: CpuDb, chip: Cpu, onOpenChip: (Cpu) -> Unit) {
    // Resolves crossId first, then falls back to a name match. The card is clickable only when one
    // of them finds a CPU, so an unresolved name shows as text only.
    val target = db.cpu(chip.crossId) ?: findByName(db, chip.crossName)
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C_Blue.copy(alpha = 0.07f))
        .clickable(enabled = target != null) { target?.let(onOpenChip) }.padding(12.dp)) {
        // The heading names the other architecture: ARM chips point to x86 and the rest point to
        // ARM.
        Text(if (chip.isArm) "同档 x86 对应" else "同档 ARM 对应", color = C_Ink3, fontSize = 10.sp)
        if (chip.hasCross) {
            Text(chip.crossName, color = C_Blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // "%+.1f" always prints a sign and one decimal, so 12.0 becomes "+12.0" and -4.56
            // becomes "-4.6" before the percent sign.
            Text("性能差 ${"%+.1f".format(chip.crossDelta)}%", color = C_Ink2, fontSize = 11.sp)
        } else Text("暂无同档对应型号", color = C_Ink2, fontSize = 12.sp)
    }
}

/** 给搜到的 CPU 搭配一块显卡：选卡器（类别/厂商/搜索）与搭配评估。 */
@Composable
fun GpuSection(
    db: CpuDb, top: Cpu, gpu: Gpu?, showGpuPicker: Boolean,
    gpuQuery: String, gpuKind: String, gpuVendor: String,
    onQueryChange: (String) -> Unit, onKindChange: (String) -> Unit, onVendorChange: (String) -> Unit,
    onTogglePicker: () -> Unit, onSelect: (Gpu) -> Unit, onClear: () -> Unit,
) {
    Column(Modifier.card(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("搭配显卡", color = C_Ink3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Clear appears only while a GPU is chosen. The toggle reads collapse while the picker
            // is open, choose when nothing is chosen, and switch otherwise.
            if (gpu != null) TextButton("清除", C_Red, onClear)
            TextButton(if (showGpuPicker) "收起" else if (gpu == null) "选择显卡" else "换一块", onClick = onTogglePicker)
        }
        if (gpu != null) {
            // The combination is evaluated on every recomposition from the current CPU and GPU,
            // and supplies the balance, score, color and per-resolution text below.
            val combo = db.evaluate(top, gpu)
            Text("${top.name} + ${gpu.name}", color = C_Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("${combo.balance} · 匹配分 ${combo.score}", color = hexColor(combo.balanceColor), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(combo.verdict, color = C_Ink, fontSize = 12.sp)
            Text(combo.detail, color = C_Ink2, fontSize = 11.5.sp)
            Text("1080p：${combo.res1080}", color = C_Ink2, fontSize = 11.5.sp)
            Text("2K：${combo.res2k}", color = C_Ink2, fontSize = 11.5.sp)
            Text("4K：${combo.res4k}", color = C_Ink2, fontSize = 11.5.sp)
        }
        // The picker shows the same search box and kind and vendor rows as the GPU browser, but
        // with state hoisted to the caller through the on-change callbacks.
        if (showGpuPicker) {
            val kinds = db.getGpuKinds()
            val vendors = db.getGpuVendors()
            OutlinedTextField(gpuQuery, onQueryChange, Modifier.fillMaxWidth().padding(vertical = 6.dp), singleLine = true,
                placeholder = { Text("搜显卡，如 4060 / 7900XTX") })
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A leading all chip precedes the per-kind chips and gets the current vendor, so
                // it can account for the other filter.
                item { GpuSectionKindAllItem(db, gpuVendor, gpuKind, onKindChange)(this) }
                items(kinds.size, key = GpuKindKey({ it }, kinds), contentType = GpuKindContentType(GpuKindNoContentType, kinds)) { i ->
                    GpuKindItem(kinds, db, gpuVendor, gpuKind, onKindChange)(this, i)
                }
            }
            Spacer(Modifier.height(6.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item { GpuSectionVendorAllItem(db, gpuKind, gpuVendor, onVendorChange)(this) }
                items(vendors.size, key = GpuVendorKey({ it }, vendors), contentType = GpuVendorContentType(GpuSectionDefaultContentType, vendors)) { i ->
                    GpuVendorItem(vendors, db, gpuKind, gpuVendor, onVendorChange)(this, i)
                }
            }
            Spacer(Modifier.height(6.dp))
            // This uses the same filter and sort as the browser, capped at 12 rows. The current
            // choice is highlighted by matching id, and tapping a row passes it to onSelect.
            db.searchGpu(gpuQuery, gpuKind, gpuVendor).sortedWith(GpuIdxDescendingComparator()).take(12).forEach { g ->
                GpuBrowseRow(db, g, g.id == gpu?.id) { onSelect(g) }
            }
        }
    }
}

/** 筛选 chip："标签 数量"，选中时深底白字；count 为 null 时只显示标签。 */
@Composable
fun GpuKindChip(label: String, count: Int?, selected: Boolean, onClick: () -> Unit) {
    Box(Modifier.clip(RoundedCornerShape(9.dp)).background(if (selected) C_Ink else C_Surface)
        .border(1.dp, if (selected) C_Ink else C_Line, RoundedCornerShape(9.dp))
        .clickable { onClick() }.padding(horizontal = 12.dp, vertical = 7.dp)) {
        // A null count shows the label alone; otherwise the label and count are joined by a space,
        // as in "ARM 12".
        Text(if (count == null) label else "$label $count", fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (selected) Color.White else C_Ink2)
    }
}
