/*
 * Draws the pet overlay and the full-screen pet panel. Every value is read from a PetHost, and
 * every tap goes back to one of its methods. PetLayer draws, in order, the draggable pet, the
 * cloud-copy prompt, the panel and the toast, so each later item covers the earlier ones. PetPanel
 * builds a resonance-boosted copy of the pet from the device book and uses it for displayed power,
 * stat bars and battles. Level, experience and win/loss record come from the stored pet.
 */
package com.wb.cpuladder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** 最上层：可拖动的桌宠、云端副本的选择、桌宠面板和短消息。 */
@Composable
fun PetLayer(h: PetHost) {
    val pet = h.pet.value
    // With no pet, a tap hatches one directly; with a pet, it opens the panel.
    DraggablePet(pet, onClick = { if (pet == null) h.hatch() else h.panel.value = true })
    // Shown while syncCloud has parked a newer, different cloud pet. The keep-local button clears
    // it through keepLocal.
    h.cloudRestore.value?.let { cp ->
        Column(Modifier.padding(12.dp).card(16.dp)) {
            Text("云端有一只更新的桌宠「${cp.name}」Lv.${cp.level}，和这台设备上的不一样", color = C_Ink, fontSize = 13.sp)
            Row {
                UseCloudButton(cp, h.ctx, h.scope, h.cloudRestore, h.pet, h.toast)
                TextButton("留用本机的", C_Ink2) { h.keepLocal() }
            }
        }
    }
    // The panel needs both the flag and a pet, so it stays hidden while there is no pet even if
    // the flag is set.
    if (h.panel.value && pet != null) PetPanel(h, pet)
    if (h.toast.value.isNotEmpty()) {
        Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.BottomCenter) {
            // Tapping the toast empties its text, which hides it.
            Text(h.toast.value, color = Color.White, fontSize = 12.5.sp,
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(C_Ink.copy(alpha = 0.88f))
                    .clickable { h.toast.value = "" }.padding(horizontal = 14.dp, vertical = 10.dp))
        }
    }
}

/** 桌宠面板：形象与属性、训练、开箱、重孵、设备书与共鸣、继承、PK。 */
@Composable
private fun PetPanel(h: PetHost, pet: Pet) {
    // Resonance is recomputed from the device book on every recomposition, so a device-book sync
    // changes the bonuses straight away.
    val res = Devices.resonance(h.devices.value)
    val shown = Devices.apply(pet, res)
    val col = petColor(pet)
    // Remembered per pet and device list, so it is recomputed only when one of them changes.
    val inherit = remember(pet, h.devices.value) { Devices.bestInherit(h.ctx, h.devices.value, pet, h.db) }
    Column(Modifier.fillMaxSize().background(C_Bg).verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("我的桌宠", color = C_Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton("关闭", C_Ink3) { h.panel.value = false }
        }
        Column(Modifier.card(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(contentAlignment = Alignment.Center) {
                    PetAvatar(pet, col, 64.dp)
                    // The flash overlay fills the avatar box and receives the evolve counter,
                    // which PetHost increments on every stage change.
                    Box(Modifier.matchParentSize()) { EvolutionFlash(col, h.evolve.intValue) }
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LevelBadge(pet.level, col)
                        Spacer(Modifier.width(6.dp))
                        Text(pet.name, color = C_Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    Text("${pet.titleWithStage} · ${pet.grade} · 战力 ${shown.power}", color = col, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text("${pet.species.emoji} ${pet.species.label} · ${pet.species.trait}", color = C_Ink2, fontSize = 11.sp)
                    PetChip(pet.variant.name, col)
                }
            }
            Text(pet.intro, color = C_Ink2, fontSize = 11.5.sp, modifier = Modifier.padding(vertical = 6.dp))
            // The bars draw the boosted stats against a fixed scale of 400.
            listOf(StatKind.ATK to shown.atk, StatKind.DEF to shown.def, StatKind.SPD to shown.spd).forEach { (k, v) ->
                StatBar("${k.emoji}${k.label}", v, 400, hexColor(k.colorHex), Modifier.padding(vertical = 2.dp))
            }
            if (res.active) Text("${res.label}（${res.extraCount} 台设备）", color = C_Green, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            ExpBar(pet.expPct, col, Modifier.fillMaxWidth())
            // The evolution hint appears only while levelsToNextStage is positive.
            Text("EXP ${pet.exp}/${pet.expNeed}" + (if (pet.levelsToNextStage > 0) " · 再升 ${pet.levelsToNextStage} 级进化" else ""),
                color = C_Ink3, fontSize = 10.sp)
            // The double-attack chance is a fraction, truncated to a whole percent; for example,
            // 0.125 shows as 12%.
            Text("战绩 ${pet.wins} 胜 ${pet.losses} 负 · 红装 ${pet.redItems} 件（双倍攻击 ${(Pets.redDoubleChance(pet.redItems) * 100).toInt()}%）",
                color = C_Ink2, fontSize = 11.sp)
            Row {
                TextButton("训练") { h.train() }
                if (GiftBox(pet.boxes).hasAny) TextButton("开宝箱 ×${pet.boxes}", C_Gold) { h.openBoxes() }
                // This button only raises the confirmation row. The button in that row is the one
                // that continues.
                TextButton("重孵", C_Red) { h.confirmRehatch.value = true }
            }
            if (h.confirmRehatch.value) Row(verticalAlignment = Alignment.CenterVertically) {
                Text("旧桌宠会被放弃，确定吗？", color = C_Ink2, fontSize = 11.5.sp)
                RehatchButton(h.ctx, h.scope, h.confirmRehatch, h.pet, h.toast)
                TextButton("取消", C_Ink3) { h.confirmRehatch.value = false }
            }
            if (h.message.value.isNotEmpty()) Text(h.message.value, color = C_Ink, fontSize = 12.sp)
            // Items from the last opening stay listed until another opening replaces them.
            h.opened.value.forEach { item ->
                Text("${item.emoji} ${item.name} · ${item.rarity.label}  ${item.effectText}", color = Items.colorOf(item.rarity), fontSize = 11.5.sp)
            }
        }
        Column(Modifier.card(16.dp)) {
            Text("设备书 · ${res.label}", color = C_Ink3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // The active device is starred and shows no resonance figure; every other device shows
            // its own.
            h.devices.value.forEach { d ->
                Text("${if (d.isActive) "★ 本机 " else ""}${d.name} · ${d.summary}${if (d.isActive) "" else " · 共鸣 ${d.resonance}"}", color = C_Ink2, fontSize = 11.5.sp)
            }
            if (h.deviceSyncing.value) Text("同步中…", color = C_Ink3, fontSize = 10.sp)
            // Appears only when bestInherit returned an option. The button commits that option's
            // preview pet.
            inherit?.let { o ->
                Text(Devices.inheritText(o, pet), color = C_Blue, fontSize = 11.5.sp, modifier = Modifier.padding(top = 6.dp))
                TextButton("继承到 ${o.target.name}") { h.inherit(o) }
            }
        }
        Column(Modifier.card(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("PK · 今日剩余 ${Pets.pkLeftToday(pet)} 次", color = C_Ink3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // loadRivals is a suspend call, so the click launches it in the host's scope.
                if (Cloud.isSignedIn()) TextButton("刷新排行") { h.scope.launch { h.loadRivals() } }
            }
            if (!Cloud.isSignedIn()) Text("登录后可以和其他玩家的桌宠 PK", color = C_Ink3, fontSize = 11.sp)
            // rivals stays null until the first successful load, so nothing shows before a
            // refresh. An empty result gets its own message.
            h.rivals.value?.let { list ->
                if (list.isEmpty()) Text("还没有其他玩家的桌宠", color = C_Ink3, fontSize = 11.sp)
                // Choosing a rival clears the previous battle log, so old rounds are not shown for
                // a new opponent.
                list.forEachIndexed { i, r ->
                    Text("#${i + 1} ${r.ownerName} 的「${r.name}」Lv.${r.level} · ${r.wins} 胜 · 战力 ${r.power}", color = C_Ink2, fontSize = 11.5.sp,
                        modifier = Modifier.fillMaxWidth().clickable { h.rival.value = r; h.battle.value = null }.padding(vertical = 4.dp))
                }
            }
            h.rival.value?.let { r ->
                Text("对手：${r.ownerName} 的「${r.name}」", color = C_Ink, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                // The preview and win chance use the boosted pet, the same one that fight sends
                // into battle.
                Text("${Pets.preview(shown, r)} · 胜率约 ${Pets.winChance(shown, r)}% · 今日已挑战 ${Pets.foeChallengedToday(pet, r.ownerName)} 次",
                    color = C_Ink2, fontSize = 11.5.sp)
                TextButton("开战", C_Red) { h.fight(shown, r) }
            }
            // Each round line shows its text and the two HP values recorded for it.
            h.battle.value?.rounds?.forEach { Text("${it.text}（${it.aHp} : ${it.bHp}）", color = C_Ink3, fontSize = 10.5.sp) }
        }
    }
}
