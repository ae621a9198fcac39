/*
 * Holds the pet layer's observable state and carries out its actions, so composables only read
 * these states and call methods. Every pet change goes through commit. commit updates the state,
 * saves locally and, when signed in, pushes to the cloud in the host's scope. syncCloud reconciles
 * the local pet with the cloud copy at startup and after sign-in.
 */
package com.wb.cpuladder

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 桌宠的界面状态与动作：孵化、训练、开箱、云端副本、设备书与继承、PK。 */
class PetHost(
    val ctx: Context,
    val scope: CoroutineScope,
    val db: CpuDb,
    val chip: DeviceChip,
    val profile: DeviceProfile,
) {
    /**
     * Loaded once, when the host is built. AppScreen rebuilds the host whenever the database
     * changes.
     */
    val pet = mutableStateOf(PetStore.load(ctx, db))
    val toast = mutableStateOf("")
    val panel = mutableStateOf(false)
    val confirmRehatch = mutableStateOf(false)
    val cloudRestore = mutableStateOf<Pet?>(null)
    val devices = mutableStateOf<List<Devices.DeviceRec>>(emptyList())
    val deviceSyncing = mutableStateOf(false)
    val message = mutableStateOf("")
    val opened = mutableStateOf<List<GrowthItem>>(emptyList())
    /**
     * This is a counter, not a flag: every stage change increments it, and its value is passed to
     * the panel's evolution flash.
     */
    val evolve = mutableIntStateOf(0)
    val rivals = mutableStateOf<List<Pet>?>(null)
    val rival = mutableStateOf<Pet?>(null)
    val battle = mutableStateOf<Pets.BattleResult?>(null)
    /** 本机在设备书里的记录。 */
    val local = Devices.fromLocal(chip, profile)

    init {
        // Merges the stored list with an empty cloud list and this device's record, then saves the
        // result before any cloud data arrives.
        devices.value = Devices.merge(Devices.loadLocal(ctx), emptyList(), local)
        Devices.saveLocal(ctx, devices.value)
    }

    /** 桌宠有变化：更新界面、存本地，登录时同步到云端并记下版本。 */
    fun commit(p: Pet) {
        pet.value = p
        PetStore.save(ctx, p)
        if (Cloud.isSignedIn()) scope.launch { syncPetToCloudAction(p, ctx) }
    }

    fun hatch() {
        val p = Pets.born(chip.chip, profile, if (Cloud.isSignedIn()) Cloud.user else "")
        commit(p)
        toast.value = "孵化出「${p.name}」！${PetSpecies.whyOf(chip.chip)}"
    }

    fun train() {
        val p = pet.value ?: return
        val r = Pets.train(p, PetStore.minutesSinceTrain(p))
        // lastTrainAt is stamped only when training returned a new pet, so training that yields no
        // pet leaves the interval untouched. The message is set either way.
        r.pet?.let { np ->
            if (np.stage != p.stage) evolve.intValue++
            commit(np.copy(lastTrainAt = PetStore.nowStamp()))
        }
        message.value = r.message
    }

    fun openBoxes() {
        val p = pet.value ?: return
        if (!GiftBox(p.boxes).hasAny) return
        val items = Items.openBoxes(p.boxes)
        // Boxes are set to zero after all items are applied, so the same boxes cannot be opened
        // twice.
        commit(Items.applyAll(p, items).copy(boxes = 0))
        opened.value = items
        message.value = "开出 ${items.size} 件道具"
    }

    /** 启动时与登录后：登记本机并合并云端设备书；云端没有桌宠就补传本机的（只一次），云端更新且不同则让用户选。 */
    suspend fun syncCloud(st: AccountState) {
        if (!Cloud.isSignedIn()) return
        registerDeviceAction(local, ctx, deviceSyncing, devices)
        val (cloudPet, ver) = Cloud.myPetWithVer().getOrNull() ?: return
        val mine = pet.value
        when {
            // st.migrated limits the upload of a local pet to an empty cloud to at most once per
            // AccountState. AppScreen remembers that AccountState without a key.
            cloudPet == null -> if (mine != null && !st.migrated) {
                st.migrated = true
                syncPetToCloudAction(mine, ctx)
            }
            mine == null -> {
                pet.value = cloudPet; PetStore.save(ctx, cloudPet); PetStore.markCloudVer(ctx, ver)
                toast.value = "已从云端取回「${cloudPet.name}」"
            }
            // A newer cloud version that differs from the local pet is not applied. It waits in
            // cloudRestore until the user chooses.
            ver > PetStore.cloudVer(ctx) && cloudPet != mine -> cloudRestore.value = cloudPet
        }
    }

    /** 保留本机的桌宠：覆盖云端副本。 */
    fun keepLocal() {
        cloudRestore.value = null
        pet.value?.let { p -> scope.launch { syncPetToCloudAction(p, ctx) } }
        toast.value = "保留本机的桌宠"
    }

    fun inherit(o: Devices.InheritOption) {
        val p = pet.value ?: return
        Devices.markInherited(ctx, p.chipKey, p.chipName, o.upgrade)
        commit(o.preview)
        message.value = "已继承到 ${o.target.name}"
    }

    /** PK 排行：按等级、胜场、战力降序。 */
    suspend fun loadRivals() {
        Cloud.petRank().onSuccess { list ->
            rivals.value = list.sortedWith(PowerThenDescending(WinsThenDescending(LevelDescending())))
        }.onFailure { toast.value = it.message ?: "读取失败" }
    }

    /** 带着共鸣加成出战，结算按存档本体计。 */
    fun fight(shown: Pet, foe: Pet) {
        val p = pet.value ?: return
        val r = Pets.battle(shown, foe)
        // The battle uses the displayed pet with its resonance bonuses, but settlement starts from
        // the stored pet, so the saved stats are computed without bonuses. Nothing is committed if
        // settlement left the pet unchanged.
        val (np, msg) = Pets.settleAfterBattle(p, r.win, foe.ownerName)
        battle.value = r
        if (np != p) {
            if (np.stage != p.stage) evolve.intValue++
            commit(np)
        }
        message.value = "${r.summary}。$msg"
    }
}
