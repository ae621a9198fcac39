/*
 * Renders the "my hardware" card in one of three modes: a loading line, a read-only summary of the
 * saved cloud rig, or an edit form. Form state is remembered with `rig` as the key, so a new `rig`
 * value from the caller rebuilds the form from that record. When a record is missing, the form
 * falls back to values read from the detected chip and device profile. The `chip != null` test
 * decides which fields are locked: with a detected chip, the name, CPU and year are fixed and only
 * the public toggle can change. Saving starts `saveRig` in the composition's coroutine scope and
 * hands it setters for `editing`, `errorMsg` and `saving`, plus `onChanged`.
 */
package com.wb.cpuladder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** "我的硬件" 分区：有云端机型则只读展示（带编辑按钮），否则进编辑表单。 */
internal class MyRigTabContent(
    private val device: DeviceChip,
    private val profile: DeviceProfile,
    private val rig: Cloud.MyRig?,
    private val db: CpuDb,
    private val st: AccountState,
    private val onChanged: () -> Unit,
) {
    /**
     * Emits the whole card as one lazy-list item. Every branch below reads the same remembered
     * state, so switching between the summary and the form keeps any edits already typed.
     */
    @Composable
    fun provideItem(scope: LazyItemScope) {
        // The detected CPU entry, which may be null. Null puts the form in manual mode: the title,
        // CPU, year and note become editable, and a GPU picker appears.
        val chip = device.chip

        // 预填值
        val defaultTitle = profile.displayName.ifEmpty { "我的手机" }
        // Takes the year from the profile spec, then from the chip, then 0. A 0 here later becomes
        // an empty year field rather than "0".
        val year = profile.spec?.year ?: chip?.year ?: 0
        // Builds the default note by joining parts with " · ". The clock and memory parts are
        // skipped when their values are 0, and the screen part is skipped when there is no spec.
        // For a chip name "A1" at 3200 MHz with no memory or spec, the note is "A1 · 最高 3200 MHz".
        val defaultNote = StringBuilder("${device.chipName}")
        if (device.bigCoreMaxMhz > 0) defaultNote.append(" · 最高 ${device.bigCoreMaxMhz} MHz")
        if (profile.ramGb > 0 || profile.romGb > 0) defaultNote.append(" · ${profile.memText}")
        profile.spec?.let { defaultNote.append(" · ${it.screenText}") }

        // 编辑态
        var editing by remember(rig) { mutableStateOf(rig == null) }
        // Resolves the saved `cpuKey` against `db.cpus`. If there is no record or the key is not
        // found, it falls back to the detected chip. It can still end up null, and a null pick
        // disables the save button.
        var cpuPick by remember(rig) {
            mutableStateOf(
                rig?.cpuKey?.let { key -> db.cpus.firstOrNull { it.id == key } } ?: chip)
        }
        // Unlike the CPU pick, the GPU pick has no fallback. It is null when there is no record or
        // the saved key is not in `db.gpus`.
        var gpuPick by remember(rig) {
            mutableStateOf(rig?.gpuKey?.let { key -> db.gpus.firstOrNull { it.id == key } })
        }
        var title by remember(rig) { mutableStateOf(rig?.title ?: defaultTitle) }
        var note by remember(rig) { mutableStateOf(rig?.note ?: defaultNote.toString()) }
        // Prefers a positive saved year, then a positive profile or chip year, then an empty
        // string. For example, `builtYear` 0 and `year` 2023 give "2023".
        var yearText by remember(rig) {
            mutableStateOf(
                (rig?.builtYear?.takeIf { it > 0 })?.toString()
                    ?: year.takeIf { it > 0 }?.toString() ?: ""
            )
        }
        // New records default to public. An existing record keeps its saved visibility.
        var isPublic by remember(rig) { mutableStateOf(rig?.isPublic ?: true) }
        // These are not keyed on `rig`, so the in-flight flag, the last error and the search text
        // survive a record change.
        var saving by remember { mutableStateOf(false) }
        var errorMsg by remember { mutableStateOf("") }
        var cpuSearch by remember { mutableStateOf("") }
        var gpuSearch by remember { mutableStateOf("") }
        // This scope is tied to the composition, so a save still running is cancelled if the card
        // leaves the screen.
        val coroutineScope = rememberCoroutineScope()

        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(C_Surface)
                .border(1.dp, C_Line, RoundedCornerShape(16.dp))
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "我的硬件", color = C_Ink3, fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.weight(1f))
                // The edit link shows only in the read-only view. `editing` is turned off again
                // through the setter handed to `saveRig`, or when a new `rig` resets the
                // remembered state.
                if (!editing) {
                    Text(
                        "编辑", color = C_Blue, fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clickable { editing = true }
                            .padding(4.dp)
                    )
                }
            }

            // Loading is checked before the mode, so neither the summary nor the form renders
            // while the account state is being read.
            if (st.loading) {
                Spacer(Modifier.height(8.dp))
                Text("读取中…", color = C_Ink3, fontSize = 11.5.sp)
            } else if (!editing && rig != null) {
                // ── 已有机型：只读 ──
                if (st.error.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(st.error, color = C_Red, fontSize = 11.sp)
                }
                Spacer(Modifier.height(10.dp))
                // Looks up the saved `cpuKey`, not `cpuPick`, so the summary shows the stored
                // record even if the form holds unsaved changes. When the key is not found, the
                // name falls back to `rig.cpuName` and the badge uses `C_Ink3`.
                val cpuHit = db.cpus.firstOrNull { it.id == rig.cpuKey }
                // True only for ARM CPUs in the "mobile" group. It hides the GPU and grade lines
                // and switches the score text to a single performance score.
                val rigArmMobile = cpuHit != null && cpuHit.isArm && cpuHit.armGroup == "mobile"
                val c = if (cpuHit != null) hexColor(db.tierOf(cpuHit.prodTier).color)
                else C_Ink3
                Text(
                    rig.title, color = C_Ink, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(cpuHit?.name ?: rig.cpuName, color = C_Ink2, fontSize = 12.5.sp)
                    Spacer(Modifier.width(6.dp))
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(c.copy(alpha = 0.13f))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // When there is no CPU hit, the tier is looked up with an empty string. If
                        // the resulting tier id is empty, a "-" is shown instead.
                        Text(
                            db.tierOf(cpuHit?.prodTier.orEmpty()).id.ifEmpty { "-" },
                            color = c, fontSize = 10.sp, fontWeight = FontWeight.Black
                        )
                    }
                    Spacer(Modifier.width(6.dp))
                    // The source badge is green for records detected on the device and grey for
                    // ones filled in by hand.
                    val srcColor = if (rig.isAuto) C_Green else Color(0xFF8A93A6)
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(srcColor.copy(alpha = 0.11f))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            if (rig.isAuto) "本机识别" else "手动填写", color = srcColor,
                            fontSize = 9.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }
                // 移动端只展示性能分，不展示显卡/生产力/游戏分/评级
                if (!rigArmMobile && !rig.gpuName.isNullOrEmpty()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "显卡 ${rig.gpuName}", color = C_Ink2,
                        fontSize = 11.5.sp
                    )
                }
                if (!rigArmMobile && rig.grade.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text("组合评级：${rig.grade}", color = C_Ink2, fontSize = 11.sp)
                }
                Spacer(Modifier.height(6.dp))
                // The parts are joined in order: scores, year, visibility. A mobile chip with
                // score 1234, year 2023 and public gives "性能分 1234 · 2023 年上市 · 已公开". A desktop
                // chip shows both the productivity and game scores and the word "装机". The year
                // part is dropped when `builtYear` is 0.
                Text(
                    (if (rigArmMobile) "性能分 ${rig.prodScore}"
                    else "生产力 ${rig.prodScore} · 游戏 ${rig.gameScore}") +
                            (if (rig.builtYear > 0)
                                " · ${rig.builtYear} 年${if (rigArmMobile) "上市" else "装机"}"
                            else "") +
                            (if (rig.isPublic) " · 已公开" else " · 仅自己可见"),
                    color = C_Ink3, fontSize = 9.5.sp
                )
                if (rig.note.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        rig.note, color = C_Ink2, fontSize = 11.sp, lineHeight = 16.sp
                    )
                }
            } else {
                // ── 编辑表单 ──
                if (st.error.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(st.error, color = C_Red, fontSize = 11.sp)
                }
                Spacer(Modifier.height(10.dp))
                // The banner is green with "✓" when a chip was detected and amber with "!"
                // otherwise. The same `chip != null` test below decides which fields are locked.
                val lockHint = if (chip != null) "这台机器的硬件和名称都读自系统，全部不可修改。只保留了「公开到广场」一个开关。"
                else "没读出芯片型号，硬件是你手填的，广场上会标为「未验证」。"
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(9.dp))
                        .background(
                            (if (chip != null) C_Green else Color(0xFFC8871A))
                                .copy(alpha = 0.09f)
                        )
                        .border(
                            1.dp,
                            (if (chip != null) C_Green else Color(0xFFC8871A))
                                .copy(alpha = 0.28f),
                            RoundedCornerShape(9.dp)
                        )
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        if (chip != null) "✓" else "!",
                        color = if (chip != null) C_Green else Color(0xFFC8871A),
                        fontSize = 11.sp, fontWeight = FontWeight.Black
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(
                        lockHint,
                        color = if (chip != null) C_Green else Color(0xFFC8871A),
                        fontSize = 10.5.sp, lineHeight = 15.sp
                    )
                }
                Spacer(Modifier.height(12.dp))

                // 机器名（系统识别则不可改）
                Text("机器名", color = C_Ink3, fontSize = 10.sp)
                Spacer(Modifier.height(4.dp))
                // The locked name shows the remembered `title`, which is the record's title or the
                // profile-based default, not live system text.
                if (chip != null) LockedField(title, "系统识别的机型名")
                else OutlinedTextField(
                    value = title, onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("机器名") },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = C_Blue, unfocusedBorderColor = C_Line,
                        focusedContainerColor = C_Surface, unfocusedContainerColor = C_Surface
                    )
                )
                Spacer(Modifier.height(12.dp))

                // 处理器（系统识别则不可改）
                Text("处理器", color = C_Ink3, fontSize = 10.sp)
                Spacer(Modifier.height(4.dp))
                // The locked CPU row shows the detected chip's cores and year. The max clock is
                // appended only when it is above 0.
                if (chip != null) {
                    LockedField(
                        chip.name,
                        "${chip.cores} · ${chip.year}" +
                                if (device.bigCoreMaxMhz > 0) " · 最高 ${device.bigCoreMaxMhz} MHz" else ""
                    )
                } else {
                    // Once a CPU is picked, `chipLocked` is set to true. The label shows the
                    // pick's name, or a prompt when nothing is picked.
                    PickerField(cpuPick?.name ?: "选择 CPU", cpuSearch, { cpuSearch = it },
                        "搜型号，如 12400 / 9950X3D",
                        chipLocked = cpuPick != null
                    )
                    // Results are recomputed only when the query text changes. A blank query gives
                    // no rows, and `db.search` returns at most 8.
                    val results = remember(cpuSearch) {
                        if (cpuSearch.isBlank()) emptyList()
                        else db.search(cpuSearch, limit = 8)
                    }
                    if (results.isNotEmpty()) {
                        Column(Modifier.padding(top = 6.dp)) {
                            results.forEach { c ->
                                PickRow(
                                    c.name, "${c.cores} · ${c.year}",
                                    remember(cpuPick, c) {
                                        {
                                            // Picking a CPU clears the query, which empties
                                            // `results` and collapses the list. The `remember`
                                            // around the lambda reuses it until `cpuPick` or the
                                            // row changes.
                                            cpuPick = c; cpuSearch = ""
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
                // Uses the current pick rather than the saved record, so choosing a mobile ARM CPU
                // immediately hides the GPU picker and relabels the year as a release year.
                val cpuPickArmMobile =
                    cpuPick != null && cpuPick!!.isArm && cpuPick!!.armGroup == "mobile"
                // 显卡：仅手填且非移动端芯片时显示
                if (!cpuPickArmMobile && chip == null) {
                    Spacer(Modifier.height(12.dp))
                    Text("显卡（可选）", color = C_Ink3, fontSize = 10.sp)
                    Spacer(Modifier.height(4.dp))
                    PickerField(gpuPick?.name ?: "选择显卡", gpuSearch, { gpuSearch = it },
                        "搜型号，如 4060 / 7900XTX",
                        chipLocked = gpuPick != null, onClear = { gpuPick = null })
                    // The blank check runs on the raw text, then the query is normalized. A GPU
                    // matches when any of its keys contains the normalized query or is contained
                    // in it, so both partial and over-long queries can hit. Matches are sorted by
                    // tier, highest first, and capped at 8.
                    val gpuResults = remember(gpuSearch) {
                        if (gpuSearch.isBlank()) emptyList() else {
                            val norm = CpuDb.normalize(gpuSearch)
                            db.gpus.filter { g -> g.keys.any { it.contains(norm) || norm.contains(it) } }
                                .sortedByDescending { it.tier }.take(8)
                        }
                    }
                    if (gpuResults.isNotEmpty()) {
                        Column(Modifier.padding(top = 6.dp)) {
                            gpuResults.forEach { g ->
                                PickRow(
                                    g.name, "${g.tier} 档 · ${g.vramText}",
                                    remember(gpuPick, g) {
                                        {
                                            // As with the CPU list, picking a GPU clears the query
                                            // and collapses the list. `onClear` above is the only
                                            // way to set `gpuPick` back to null.
                                            gpuPick = g; gpuSearch = ""
                                        }
                                    })
                            }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                // 年份 + 公开
                Row(
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Column(Modifier.weight(1f)) {
                        // The label says release year for mobile ARM picks and build year
                        // otherwise. It adds a locked tag when a chip was detected.
                        Text("${if (cpuPickArmMobile) "上市年份" else "装机年份"}${if (chip != null) " · 已锁定" else ""}", color = C_Ink3, fontSize = 10.sp)
                        Spacer(Modifier.height(4.dp))
                        // The locked year is display-only and shows "未知" when the prefilled year
                        // was empty.
                        if (chip != null) {
                            // 系统识别 → 锁定，只显示
                            Box(
                                Modifier.fillMaxWidth().height(52.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Color(0xFFF2F4F8))
                                    .border(1.dp, C_Line, RoundedCornerShape(10.dp)),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                Text(
                                    yearText.ifEmpty { "未知" },
                                    Modifier.padding(horizontal = 14.dp),
                                    color = C_Ink3, fontSize = 13.sp
                                )
                            }
                        } else {
                            // Input longer than 4 characters is dropped as a whole before the
                            // digits are filtered. So "20a3" becomes "203", while a pasted "20234"
                            // leaves the field unchanged.
                            OutlinedTextField(
                                value = yearText,
                                onValueChange = { if (it.length <= 4) yearText = it.filter { c -> c.isDigit() } },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text("年份") },
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                shape = RoundedCornerShape(10.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = C_Blue, unfocusedBorderColor = C_Line,
                                    focusedContainerColor = C_Surface,
                                    unfocusedContainerColor = C_Surface
                                )
                            )
                        }
                    }
                    Column(Modifier.weight(1f)) {
                        Text("公开到广场", color = C_Ink3, fontSize = 10.sp)
                        Spacer(Modifier.height(4.dp))
                        // Tapping the box flips `isPublic`. This toggle is the only control that
                        // stays editable for a detected chip.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(52.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    if (isPublic) C_Green.copy(alpha = 0.1f) else Color(
                                        0xFFEDEFF5
                                    )
                                )
                                .border(
                                    1.dp,
                                    if (isPublic) C_Green.copy(alpha = 0.35f) else C_Line,
                                    RoundedCornerShape(10.dp)
                                )
                                .clickable { isPublic = !isPublic },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                if (isPublic) "是 · 别人可见" else "否 · 仅自己",
                                color = if (isPublic) C_Green else C_Ink3,
                                fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }

                // 备注给手填机器用；自动识别的不用填
                if (chip == null) {
                    Spacer(Modifier.height(12.dp))
                    Text("备注（可选）", color = C_Ink3, fontSize = 10.sp)
                    Spacer(Modifier.height(4.dp))
                    // Edits that would make the note longer than 120 characters are ignored rather
                    // than cut down to 120. This field appears only in manual mode, though a
                    // detected chip still saves the prefilled `note`.
                    OutlinedTextField(
                        value = note, onValueChange = { if (it.length <= 120) note = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(76.dp),
                        placeholder = { Text("备注") },
                        singleLine = false,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = C_Blue, unfocusedBorderColor = C_Line,
                            focusedContainerColor = C_Surface, unfocusedContainerColor = C_Surface
                        )
                    )
                }

                if (errorMsg.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(errorMsg, color = C_Red, fontSize = 11.sp)
                }
                Spacer(Modifier.height(14.dp))
                // Requires a CPU pick and no save in flight. The second condition disables the
                // button during a save, so it cannot be submitted twice.
                val canSave = cpuPick != null && !saving
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(if (canSave) C_Blue else Color(0xFFB9C8F2))
                        .clickable(enabled = canSave) {
                            // Reads `cpuPick` again inside the click handler and does nothing if
                            // it has become null.
                            val cpu = cpuPick ?: return@clickable
                            // `saving` is set before the coroutine starts so the button disables
                            // on the same frame. The previous error is also cleared.
                            saving = true; errorMsg = ""
                            coroutineScope.launch {
                                // Passes `chip != null` as the detection flag along with all form
                                // values. The three setter lambdas let `saveRig` close the form,
                                // show an error and reset `saving`; none of that happens here.
                                saveRig(
                                    cpu, db, device, profile, chip != null, chip, gpuPick, title,
                                    note, yearText, isPublic, onChanged, { editing = it },
                                    { errorMsg = it }, { saving = it }
                                )
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (saving) "保存中…" else "保存到云端", color = Color.White,
                        fontSize = 13.5.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
