/*
 * Keeps a local device book as a JSON array in SharedPreferences, merges it with a remote list so
 * the current device is marked active and placed first, and sums the inactive devices into an
 * attack, defense and speed bonus shown on the active pet. A second store maps chip keys and chip
 * names to the highest productivity score already inherited to. bestInherit reads that store to
 * set the floor a candidate device must beat, then calls inherit to rebuild the pet on the target
 * chip. The floor only rises after markInherited has recorded an accepted inheritance.
 */
package com.wb.cpuladder

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 多设备养成系统：设备书、共鸣加成与跨设备继承。
 *  - 设备书保存在本地，和云端设备列表合并，当前设备标记为主力并置顶；
 *  - 共鸣：非主力设备给主力宠物提供属性加成；
 *  - 继承：把宠物迁到生产力分更高的设备芯片上，按新芯片重算基线，保留超出基线的属性。
 */
object Devices {

    /**
     * The device book and the inheritance scores live in two separate preference files, each under
     * a single string key.
     */
    private const val PREF = "device_book"
    private const val KEY = "list"
    private const val PREF_INHERIT = "inherit_book"
    private const val KEY_INHERIT = "scores"

    /**
     * prodScore drives resonance: 30000 gives 10 + 5 = 15, anything from 48000 up is capped at 18,
     * and a score of 0 still gives the minimum of 10.
     */
    data class DeviceRec(
        val key: String,
        val name: String,
        val chipKey: String,
        val chipName: String,
        val chipBrand: String,
        val prodScore: Int,
        val singleScore: Int,
        val cores: Int,
        val ramGb: Double,
        val isActive: Boolean = false,
        val lastSeenAt: String = "",
    ) {
        /** 共鸣贡献：10~18 点属性，随生产力分增长。 */
        val resonance: Int get() = (10 + prodScore / 6000.0).toInt().coerceIn(10, 18)
        val summary: String get() = "$chipName · $prodScore 分"
    }

    /** 共鸣加成汇总：挂到主力宠物身上，不动原值，显示用 + */
    data class Resonance(
        val devices: List<DeviceRec>,
        val atk: Int,
        val def: Int,
        val spd: Int,
    ) {
        val total get() = atk + def + spd
        /**
         * Counts every listed device except one, not only inactive ones; an empty list gives 0.
         */
        val extraCount get() = (devices.size - 1).coerceAtLeast(0)
        /**
         * A single inactive device already makes the total at least 16, so this is false only when
         * no inactive device exists.
         */
        val active get() = total > 0
        val label: String get() = "共鸣 +$total"
    }

    fun loadLocal(ctx: Context): List<DeviceRec> {
        // A missing key gives an empty book; malformed JSON is handled in fromJson.
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        return fromJson(raw)
    }

    /** 设备书 JSON（本地与云端同格式）→ 列表 */
    fun fromJson(raw: String): List<DeviceRec> {
        // One malformed entry makes the whole list come back empty. Missing fields read as "" or
        // 0, a missing ram_gb reads as NaN, and isActive is not read, so every record starts
        // inactive until merge sets it.
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                DeviceRec(
                    o.optString("key"),
                    o.optString("name"),
                    o.optString("chip_key"),
                    o.optString("chip_name"),
                    o.optString("chip_brand"),
                    o.optInt("prod_score"),
                    o.optInt("single_score"),
                    o.optInt("cores"),
                    o.optDouble("ram_gb"),
                    lastSeenAt = o.optString("last_seen"),
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    fun saveLocal(ctx: Context, list: List<DeviceRec>) {
        // apply() writes asynchronously, so a read right after may still see the old value.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, toJson(list)).apply()
    }

    fun toJson(list: List<DeviceRec>): String {
        val a = JSONArray()
        list.forEach { d ->
            a.put(
                JSONObject()
                    .put("key", d.key)
                    .put("name", d.name)
                    .put("chip_key", d.chipKey)
                    .put("chip_name", d.chipName)
                    .put("chip_brand", d.chipBrand)
                    .put("prod_score", d.prodScore)
                    .put("single_score", d.singleScore)
                    .put("cores", d.cores)
                    .put("ram_gb", d.ramGb)
                    .put("last_seen", d.lastSeenAt),
            )
        }
        // isActive is not written, so a saved book reloads with every device inactive.
        return a.toString()
    }

    /** 由当前设备信息生成 DeviceRec */
    fun fromLocal(device: DeviceChip, profile: DeviceProfile): DeviceRec {
        // When the chip is not in the database, fields fall back to raw SoC data, and prodScore
        // becomes 0, which never passes bestInherit's score filter.
        val chip = device.chip
        return DeviceRec(
            key = deviceKeyOf(device, profile),
            name = profile.displayName,
            chipKey = chip?.id ?: device.socModel,
            chipName = device.chipName.ifEmpty { chip?.name ?: "未知芯片" },
            chipBrand = chip?.brand ?: device.socVendor,
            prodScore = chip?.prodScore ?: 0,
            singleScore = chip?.st ?: device.bigCoreMaxMhz,
            cores = chip?.threads ?: device.totalCores,
            ramGb = profile.spec?.ram?.toDouble() ?: profile.measuredRamGb,
        )
    }

    /** 设备键：品牌|型号（型号为空时用 SoC 型号），同型号设备视为同一台 */
    fun deviceKeyOf(device: DeviceChip, profile: DeviceProfile): String {
        // Example: brand "Xiaomi " with an empty model and socModel "SM8650" gives
        // "xiaomi|sm8650"; only a blank brand and a blank model together fall back to "unknown|"
        // plus the chip name.
        val brand = profile.brand.lowercase().trim()
        val model = profile.model.lowercase().trim().ifEmpty { device.socModel.lowercase().trim() }
        val key = "$brand|$model"
        return if (brand.isBlank() && model.isBlank()) "unknown|${device.chipName}" else key
    }

    /** 合并云端设备列表 + 本地设备书。当前设备置顶。 */
    fun merge(local: List<DeviceRec>, remote: List<DeviceRec>, current: DeviceRec): List<DeviceRec> {
        // Insertion order keeps local entries first, with new remote keys appended. The stable
        // sort below moves only the active device to the front and keeps that order for the rest.
        val map = LinkedHashMap<String, DeviceRec>()
        local.forEach { map[it.key] = it }
        remote.forEach {
            val old = map[it.key]
            // A remote record replaces the local one but keeps the local lastSeenAt when the
            // remote one is empty.
            val lastSeenAt = it.lastSeenAt.ifEmpty { old?.lastSeenAt ?: "" }
            map[it.key] = it.copy(lastSeenAt = lastSeenAt)
        }
        // 当前设备覆盖已有记录，保留原来的 lastSeenAt
        map[current.key] = current.copy(lastSeenAt = map[current.key]?.lastSeenAt ?: "")
        return map.values
            .map { it.copy(isActive = it.key == current.key) }
            .sortedByDescending { it.isActive }
    }

    /**
     * 共鸣：所有非主力设备的贡献汇总后分到攻/防/速，单项封顶 90、总和封顶 240。
     * 没有非主力设备时为 0。
     */
    fun resonance(devices: List<DeviceRec>): Resonance {
        // Only isActive separates side devices, so on an unmerged list, where every record is
        // inactive, every device contributes.
        val side = devices.filter { !it.isActive }
        if (side.isEmpty()) return Resonance(devices, 0, 0, 0)
        // Example: side devices worth 15 and 18 give 39, split 13/13/13; a total of 40 splits
        // 13/13/14, since speed takes the remainder of the division by three.
        val baseStat = side.sumOf { it.resonance } + 6
        val atk = (baseStat / 3).coerceAtMost(90)
        val def = (baseStat / 3).coerceAtMost(90)
        val spd = (baseStat - baseStat / 3 - baseStat / 3).coerceAtMost(90)
        // 总封顶 240
        val total = atk + def + spd
        // Example: baseStat 250 gives 83/83/84, a total of 250, so the ratio is 0.96. Attack and
        // defense become 79 each, and speed gets 240 − 158 = 82.
        val ratio = if (total > 240) 240.0 / total else 1.0
        val adjAtk = (atk * ratio).toInt()
        val adjDef = (def * ratio).toInt()
        val adjSpd = if (total > 240) 240 - adjAtk - adjDef else spd  // 余数全给 spd 防取整丢分
        return Resonance(devices, adjAtk, adjDef, adjSpd)
    }

    /** 共鸣后的显示宠物，不动原值 */
    fun apply(pet: Pet, res: Resonance): Pet =
        if (!res.active) pet else pet.copy(atk = pet.atk + res.atk, def = pet.def + res.def, spd = pet.spd + res.spd)

    // —— 跨设备继承 ————————————————————————————————————————————————————

    /** 芯片已继承过的最高生产力分（按芯片键或芯片名） */
    private fun bestAt(inheritScores: Map<String, Int>, chipKey: String, chipName: String): Int =
        maxOf(inheritScores[chipKey] ?: 0, inheritScores[chipName] ?: 0)

    /**
     * Looks up by id first and by name only if that fails; returns null when neither matches.
     */
    private fun resolveChip(chipKey: String, chipName: String, db: CpuDb): Cpu? =
        db.byId[chipKey] ?: findByName(db, chipName)

    /** 相对 16GB 基准内存的防御修正，按族系放大 */
    private fun defRamFix(chip: Cpu, species: PetSpecies, ramGB: Double): Int {
        // A RAM value of zero or less gives no correction.
        if (ramGB <= 0.0) return 0
        fun rawDef(r: Double): Int {
            val yearBonus = when {
                chip.year >= 2025 -> 1.04
                chip.year >= 2024 -> 1.00
                chip.year >= 2022 -> 0.96
                else -> 0.90
            }
            // Example: 8 threads, 12 GB, 2024 gives 16 + 24 + 26.4 = 66.4, so 66, against a 16 GB
            // reference of 75. The difference is −9, and GOLEM's 1.2 gives −10.8, truncated toward
            // zero to −10.
            val b0 = 16 + chip.threads * 3.0 + r * 2.2
            // When both values clamp to the same bound, the check below returns 0.
            return (b0 * yearBonus).toInt().coerceIn(18, 260)
        }
        val actualDef = rawDef(ramGB)
        val refDef = rawDef(16.0)
        if (actualDef == refDef) return 0
        val pBoost = when (species) {
            PetSpecies.GOLEM -> 1.20
            PetSpecies.TITAN -> 1.10
            else -> 1.00
        }
        return ((actualDef - refDef) * pBoost).toInt()
    }

    /**
     * bestInherit builds these only when delta is zero or more.
     */
    data class InheritOption(
        val target: DeviceRec,
        val chip: Cpu?,
        val newSpecies: PetSpecies,
        val newVariant: PetVariant,
        val speciesChanged: Boolean,
        val preview: Pet,
        val delta: Int,
    ) {
        /** 目标设备的生产力分 */
        val upgrade: Int get() = target.prodScore
    }

    /**
     * 从设备书里挑一台可继承的设备：
     *   1. 生产力分高于当前芯片分和该芯片已继承过的最高分；
     *   2. 芯片和当前芯片不同；
     *   3. 按生产力分降序，第一个继承后战力不降的设备胜出；
     *   4. 没找到 → null。
     */
    fun bestInherit(ctx: Context, devices: List<DeviceRec>, current: Pet, db: CpuDb): InheritOption? {
        // With one device or fewer, no device other than the current one can be a target.
        if (devices.size <= 1) return null
        val currentChip = resolveChip(current.chipKey, current.chipName, db) ?: return null
        // A missing, NaN or non-positive RAM value on the active device falls back to 16, which
        // makes both RAM corrections in inherit zero.
        val ramGb = devices.firstOrNull { it.isActive }?.ramGb?.takeIf { it > 0.0 } ?: 16.0
        val scores = loadInheritScores(ctx)
        val id = currentChip.id
        val name = currentChip.name
        // Example: current chip 20000 with 35000 already recorded for its name gives a floor of
        // 35000, so a 34000 device is excluded.
        val floor = maxOf(currentChip.prodScore, bestAt(scores, id, name))
        val candidates = devices
            .filter { it.prodScore > floor }
            .filter { it.chipKey != id && it.chipName != name }
            .sortedByDescending { it.prodScore }
        if (candidates.isEmpty()) return null
        for (target in candidates) {
            // A target whose chip cannot be resolved is skipped and the search goes on.
            val targetChip = db.byId[target.chipKey] ?: findByName(db, target.chipName) ?: continue
            val species = PetSpecies.of(targetChip)
            val newVariant = PetVariants.of(targetChip, species)
            val result = inherit(current, currentChip, targetChip, species, newVariant, ramGb)
            val delta = result.power - current.power
            // Candidates are tried by descending score, so a higher-scoring device that would
            // lower power is passed over for a lower one that does not.
            if (delta >= 0) {
                return InheritOption(
                    target = target,
                    chip = targetChip,
                    newSpecies = species,
                    newVariant = newVariant,
                    speciesChanged = species != current.species,
                    preview = result,
                    delta = delta,
                )
            }
        }
        return null
    }

    /** 记录芯片已继承到的生产力分（芯片键和芯片名各记一份，取较高值） */
    fun markInherited(ctx: Context, chipKey: String, chipName: String, prodScore: Int) {
        // Non-positive scores are ignored, so nothing is recorded for unknown chips.
        if (prodScore <= 0) return
        val map = loadInheritScores(ctx).toMutableMap()
        // Both entries only rise, so an older, higher record is never lowered.
        map[chipKey] = maxOf(map[chipKey] ?: 0, prodScore)
        map[chipName] = maxOf(map[chipName] ?: 0, prodScore)
        val o = JSONObject()
        for ((k, v) in map) {
            // Blank keys are dropped, so an empty chip name or key is not stored.
            if (k.isNotBlank()) o.put(k, v)
        }
        ctx.getSharedPreferences(PREF_INHERIT, Context.MODE_PRIVATE).edit().putString(KEY_INHERIT, o.toString()).apply()
    }

    fun loadInheritScores(ctx: Context): Map<String, Int> {
        val raw = ctx.getSharedPreferences(PREF_INHERIT, Context.MODE_PRIVATE).getString(KEY_INHERIT, null)
            ?: return emptyMap()
        return try {
            val o = JSONObject(raw)
            val map = HashMap<String, Int>()
            val keys = o.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // A value that is not an integer reads as 0.
                map[k] = o.optInt(k, 0)
            }
            map
        } catch (_: Exception) { emptyMap() }
    }

    fun clearInheritScores(ctx: Context) {
        // Removing the key resets every floor to the current chip's own score.
        ctx.getSharedPreferences(PREF_INHERIT, Context.MODE_PRIVATE).edit().remove(KEY_INHERIT).apply()
    }

    /** 跨设备继承核心：按新芯片和新族系重算出生基线与等级成长，保留旧宠物超出旧基线的属性。 */
    fun inherit(old: Pet, oldChip: Cpu, newChip: Cpu, newSpecies: PetSpecies, newVariant: PetVariant, newRamGb: Double): Pet {
        // ── 攻/防/速只继承超出"出生基线 + 等级成长"的那部分 ──
        val oldGain = Pets.levelGainPublic(old.species)
        // A level 1 pet has gained no levels.
        val levelsGained = (old.level - 1).coerceAtLeast(0)
        val oldBuiltBase = Pets.bornBase(oldChip, old.species)
        // def 基线按同一内存做校准
        val oldDefFix = defRamFix(oldChip, old.species, newRamGb)
        val oldAtkBase = oldBuiltBase.first + oldGain.first * levelsGained
        val oldDefBase = oldBuiltBase.second + oldDefFix + oldGain.second * levelsGained
        val oldSpdBase = oldBuiltBase.third + oldGain.third * levelsGained
        // A stat below its baseline carries nothing negative over. Example: attack 120 against a
        // base of 50 + 5×10 = 100 leaves a surplus of 20.
        val oldAtkSurplus = (old.atk - oldAtkBase).coerceAtLeast(0)
        val oldDefSurplus = (old.def - oldDefBase).coerceAtLeast(0)
        val oldSpdSurplus = (old.spd - oldSpdBase).coerceAtLeast(0)

        val baseBorn = Pets.bornBase(newChip, newSpecies)
        val gain = Pets.levelGainPublic(newSpecies)
        val baseDefFixNew = defRamFix(newChip, newSpecies, newRamGb)

        // Level and every field not set here carry over from the old pet.
        return old.copy(
            name = Pets.nameFor(newVariant, newChip),
            species = newSpecies,
            chipKey = newChip.id,
            chipName = newChip.name,
            chipYear = newChip.year,
            atk = oldAtkSurplus + (baseBorn.first + gain.first * levelsGained),
            def = (baseBorn.second + baseDefFixNew).coerceAtLeast(1) + gain.second * levelsGained + oldDefSurplus,
            spd = baseBorn.third + gain.third * levelsGained + oldSpdSurplus,
            variant = newVariant,
        )
    }

    /** 继承文案: 族系/血统变化 + 战力增量 */
    fun inheritText(o: InheritOption, current: Pet): String {
        // The species branch wins even when the variant also changed.
        val line = if (o.speciesChanged) "换族：${current.species.label} → ${o.newSpecies.label}，等级战绩全部保留"
            else "同族升血统：${current.fullTitle} → ${o.newVariant.name}"
        return "$line · 战力 +${o.delta}"
    }
}
