/*
 * Builds the account page: signed out, it shows a login/register form; signed in, it shows a
 * header with the user name and invite code, a two-tab switch between the user's own rig and the
 * square, and a close row. The shared AccountState st carries signedIn, loading, error and myRig
 * between the page, its refresh lambda and the rig tab. refresh runs when signedIn turns true and
 * again through the callback handed to MyRigTabContent. saveRig turns the chosen CPU and optional
 * GPU into a Cloud.MyRig and uploads it. SquareTab fetches public and shared rigs once and sends
 * the user's rig by invite code.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** 账号页：未登录时是登录/注册表单；登录后是邀请码、"我的硬件"与"硬件广场"两个分区。 */
@Composable
fun AccountScreen(db: CpuDb, device: DeviceChip, profile: DeviceProfile, st: AccountState, onSignedIn: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Selected tab: 0 shows MyRigTabContent, and any other value shows the square item.
    val tab = remember { mutableStateOf(0) }
    // Invite code for the header; getOrDefault leaves it empty when the request fails, which hides
    // the invite suffix.
    val invite = remember { mutableStateOf("") }
    // 从云端读回我的硬件：进页面时和每次保存后
    val refresh: suspend () -> Unit = {
        st.loading = true
        Cloud.myRig().onSuccess { st.myRig = it; st.error = "" }.onFailure { st.error = it.message ?: "读取失败" }
        st.loading = false
    }
    // Keyed on st.signedIn, so the effect restarts whenever the flag flips, and signing in through
    // the form triggers the first load; while signed out it does nothing. refresh sets st.loading
    // around the request, clears st.error on success and keeps the previous myRig on failure. The
    // invite is requested only after refresh returns, in the same coroutine.
    LaunchedEffect(st.signedIn) {
        if (st.signedIn) {
            refresh()
            invite.value = Cloud.myInvite().getOrDefault("")
        }
    }
    // Each section is one item, so the list scrolls a short stack of cards; the signedIn branch is
    // re-evaluated on recomposition, swapping the form for the signed-in content.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (!st.signedIn) {
            // st.signedIn is set before onSignedIn is called, and that flip is what restarts the
            // LaunchedEffect above to load the rig and invite.
            item { LoginForm { st.signedIn = true; onSignedIn() } }
            item { AccountScreenCloseItem(onClose).invoke(this) }
        } else {
            item {
                // ifEmpty turns an empty invite into null, so let is skipped and orEmpty adds
                // nothing: an invite of "AB12" appends a dot, the invite label and AB12 to the
                // user name, while "" leaves only the name.
                Text("${Cloud.user}" + invite.value.ifEmpty { null }?.let { " · 我的邀请码 $it" }.orEmpty(),
                    color = C_Ink2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            item { AccountScreenTabItem(tab).invoke(this) }
            // Only the selected tab's item is in the list; changing tab.value recomposes this
            // branch and swaps the item.
            if (tab.value == 0) {
                // The callback launches refresh in this screen's scope, so a reload still running
                // is cancelled when the page leaves composition.
                item { MyRigTabContent(device, profile, st.myRig, db, st) { scope.launch { refresh() } }.provideItem(this) }
            } else {
                item { AccountScreenRigItem(st, db).invoke(this) }
            }
            item { AccountScreenCloseItem(onClose).invoke(this) }
        }
    }
}

/**
 * Login/register form. All its fields are local state, and isReg decides which account action the
 * submit performs through LoginAction.
 */
@Composable
private fun LoginForm(onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isReg = remember { mutableStateOf(false) }
    val user = remember { mutableStateOf("") }
    val pwd = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.card(16.dp)) {
        Row {
            // Two chips toggle between login and register mode, and switching also clears any
            // message left from the previous attempt.
            listOf(false to "登录", true to "注册").forEach { (reg, label) ->
                GpuKindChip(label, null, isReg.value == reg) { isReg.value = reg; msg.value = "" }
                Spacer(Modifier.padding(3.dp))
            }
        }
        OutlinedTextField(user.value, { user.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp), singleLine = true, placeholder = { Text("用户名") })
        // PasswordVisualTransformation only masks the display; pwd.value holds the plain text
        // handed to LoginAction.
        OutlinedTextField(pwd.value, { pwd.value = it }, Modifier.fillMaxWidth().padding(top = 6.dp), singleLine = true,
            placeholder = { Text("密码") }, visualTransformation = PasswordVisualTransformation())
        if (msg.value.isNotEmpty()) Text(msg.value, color = C_Red, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
        // While busy is true, the button takes a lighter color and clickable is disabled, so a
        // second tap can't start another request. busy is set before launching, and the same state
        // holders are passed to LoginAction, which runs in the form's scope.
        Box(Modifier.fillMaxWidth().padding(top = 10.dp).height(44.dp).clip(RoundedCornerShape(11.dp))
            .background(if (busy.value) Color(0xFFB9C8F2) else C_Blue)
            .clickable(enabled = !busy.value) {
                busy.value = true; msg.value = ""
                scope.launch { LoginAction(isReg, user, pwd, onDone, msg, busy).perform() }
            }, contentAlignment = Alignment.Center) {
            // The busy text takes precedence over the mode label, so no submit label shows while a
            // request runs.
            Text(if (busy.value) "请稍候…" else if (isReg.value) "注册并登录" else "立即登录", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/** 系统识别出的只读字段：灰底显示取值，下方小字说明。 */
@Composable
fun LockedField(value: String, hint: String) {
    // Clipping before background and border keeps both inside the rounded corners, and the padding
    // comes last so the text sits inside the border.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFFF2F4F8))
        .border(1.dp, C_Line, RoundedCornerShape(10.dp)).padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text(value, color = C_Ink2, fontSize = 13.sp)
        Text(hint, color = C_Ink3, fontSize = 9.5.sp)
    }
}

/** 选择器：当前选中项（选中后标蓝，可清除）+ 搜索框，结果由调用方列在下面。 */
@Composable
fun PickerField(label: String, query: String, onQuery: (String) -> Unit, placeholder: String, chipLocked: Boolean, onClear: (() -> Unit)? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // chipLocked means a value has been chosen. The label then turns blue and bold, and a
        // clear button appears only if onClear was also given.
        Text(label, color = if (chipLocked) C_Blue else C_Ink3, fontSize = 13.sp,
            fontWeight = if (chipLocked) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
        if (chipLocked && onClear != null) TextButton("清除", C_Red, onClear)
    }
    // The search box stays visible even when a value is locked, so the user can search again; the
    // caller decides what to list beneath it.
    OutlinedTextField(query, onQuery, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text(placeholder) })
}

/** 搜索结果一行。 */
@Composable
fun PickRow(title: String, sub: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onClick() }.padding(horizontal = 6.dp, vertical = 6.dp)) {
        Text(title, color = C_Ink, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
        Text(sub, color = C_Ink3, fontSize = 10.sp)
    }
}

/** 组装并上传我的硬件：分数取自 CPU，选了显卡时评级取搭配评估的平衡度；成功后退出编辑并回调，失败显示原因。 */
internal suspend fun saveRig(
    cpu: Cpu, db: CpuDb, device: DeviceChip, profile: DeviceProfile, isAuto: Boolean, chip: Cpu?, gpu: Gpu?,
    title: String, note: String, yearText: String, isPublic: Boolean, onChanged: () -> Unit,
    setEditing: (Boolean) -> Unit, setError: (String) -> Unit, setSaving: (Boolean) -> Unit,
) {
    // A blank title falls back to profile.displayName. A year that doesn't parse becomes 0: "20x4"
    // gives 0, while "2021" gives 2021. grade is the balance from db.evaluate only when a GPU is
    // chosen and is empty otherwise. Both scores always come from the CPU alone, and id is sent
    // empty.
    val rig = Cloud.MyRig(
        id = "", title = title.ifBlank { profile.displayName }, cpuKey = cpu.id, cpuName = cpu.name,
        gpuKey = gpu?.id, gpuName = gpu?.name, builtYear = yearText.toIntOrNull() ?: 0,
        isPublic = isPublic, isAuto = isAuto, grade = gpu?.let { db.evaluate(cpu, it).balance } ?: "",
        prodScore = cpu.prodScore, gameScore = cpu.gameScore, note = note,
    )
    // On success, editing mode is left first and then onChanged is called. On failure, the error's
    // message is shown, or a default save-failed text when it has none.
    Cloud.saveRig(rig).onSuccess { setEditing(false); onChanged() }.onFailure { setError(it.message ?: "保存失败") }
    // This runs after either outcome, so the saving flag is always cleared once the request ends.
    setSaving(false)
}

/** 硬件广场：我的配置与结论、别人公开的配置、好友发来的配置，以及按邀请码发送我的配置。 */
@Composable
fun SquareTab(myRig: Cloud.MyRig?, db: CpuDb) {
    val scope = rememberCoroutineScope()
    val square = remember { mutableStateOf<Cloud.Square?>(null) }
    // Holds the loading text until the request fails, then the error. It is displayed only while
    // square is still null.
    val loadMsg = remember { mutableStateOf("读取中…") }
    val code = remember { mutableStateOf("") }
    val done = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Keyed on Unit, so the square is fetched once each time this tab enters composition, with no
    // retry after a failure.
    LaunchedEffect(Unit) {
        Cloud.square().onSuccess { square.value = it }.onFailure { loadMsg.value = it.message ?: "读取失败" }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.card(16.dp)) {
            Text("我的配置", color = C_Ink3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // Resolves the CPU by key, falling back to a name match. If neither finds it, only the
            // stored CPU name is shown; with no rig at all, a prompt to fill in the rig tab
            // appears.
            val cpu = myRig?.let { db.cpu(it.cpuKey) ?: findByName(db, it.cpuName) }
            if (myRig == null || cpu == null) Text(myRig?.cpuName ?: "还没保存，去「我的硬件」填一下", color = C_Ink2, fontSize = 12.sp)
            else {
                // An unknown gpuKey resolves to null through gpuById, so verdictOfRig receives
                // null as the GPU.
                val v = verdictOfRig(db, cpu, myRig.gpuKey?.let { db.gpuById[it] }, myRig.title)
                Text(myRig.title, color = C_Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("${v.tierId} · ${v.tierName} · ${v.headline}", color = hexColor(v.tierColor), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(v.detail, color = C_Ink2, fontSize = 11.5.sp, lineHeight = 17.sp)
            }
        }
        val sq = square.value
        SectionLabel("广场上的公开配置")
        // Before the load ends, sq is null and loadMsg shows; an empty public list shows a
        // placeholder instead. The forEach below does nothing while sq is null.
        if (sq == null) Text(loadMsg.value, color = C_Ink3, fontSize = 11.5.sp)
        else if (sq.public.isEmpty()) Text("还没有人公开配置", color = C_Ink3, fontSize = 11.5.sp)
        sq?.public?.forEach { RigCard(it, it.owner, "") }
        // isNullOrEmpty also covers a null square, so the shared heading appears only when at
        // least one rig was sent to this user.
        if (!sq?.shared.isNullOrEmpty()) SectionLabel("好友发给我的")
        sq?.shared?.forEach { RigCard(it.rig, it.from, it.message) }
        SectionLabel("把我的配置发给好友")
        // Editing the code resets done, so a message left from an earlier successful send switches
        // to the error color.
        OutlinedTextField(code.value, { code.value = it; done.value = false }, Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text("好友的邀请码") })
        TextButton(if (busy.value) "发送中…" else "发送") {
            // busy blocks repeated sends. It is set before launching, and ShareInviteAction
            // receives the same holders along with the current myRig.
            if (!busy.value) {
                busy.value = true; msg.value = ""
                scope.launch { ShareInviteAction(code, myRig, done, msg, busy).perform() }
            }
        }
        if (msg.value.isNotEmpty()) Text(msg.value, color = if (done.value) C_Green else C_Red, fontSize = 11.sp)
    }
}

/** 广场上的一张配置卡；手填的标"未验证"。 */
@Composable
private fun RigCard(rig: Cloud.MyRig, who: String, message: String) {
    Column(Modifier.card()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(rig.title, color = C_Ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Rigs with isAuto set get the device-recognized label in green, and hand-entered ones
            // get the unverified label in another color.
            Text(if (rig.isAuto) "本机识别" else "未验证", color = if (rig.isAuto) C_Green else Color(0xFFC8871A), fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
        }
        // The " + GPU" part is added only when gpuName is non-null, and rigOf already maps an
        // empty GPU name to null.
        Text("$who · ${rig.cpuName}${rig.gpuName?.let { " + $it" } ?: ""}", color = C_Ink2, fontSize = 11.5.sp)
        // saveRig leaves grade empty when no GPU was chosen, so such rigs show no combination
        // line.
        if (rig.grade.isNotEmpty()) Text("组合评级：${rig.grade}", color = C_Ink2, fontSize = 11.sp)
        if (message.isNotEmpty()) Text("「$message」", color = C_Ink3, fontSize = 11.sp)
    }
}
