/*
 * Computes a pet's starting ATK/DEF/SPD from a chip's benchmark figures and device memory, then
 * advances the pet through training and PK settlement. Both of these add experience and run the
 * same overflow loop, which raises the level, adds per-species stat gains and grants boxes. A
 * battle is simulated as up to 12 exchanges of blows worked out by damage, and its win flag is the
 * input settleAfterBattle takes. Daily PK limits live on the pet itself in pkDay, pkCount and a
 * comma-separated per-rival counter string, and all of these reset when todayKey changes.
 */
package com.wb.cpuladder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.pow
import kotlin.random.Random

/**
 * 宠物规则：出生、训练升级与进化、PK 战斗与结算。
 */
object Pets {

    /** 训练冷却：分钟 */
    const val TRAIN_COOLDOWN_MIN = 60

    /**
     * Fixed experience added by each train call before the level-up loop runs.
     */
    private const val TRAIN_BASE = 12

    /* ---------- 出生 ---------- */

    /** 用芯片与设备信息算出生三维 */
    fun born(chip: Cpu?, profile: DeviceProfile, ownerName: String): Pet {
        val species = PetSpecies.of(chip)
        val variant = PetVariants.of(chip, species)
        // Missing chip data falls back to mid-range defaults, so a device with no chip entry still
        // gets a valid pet.
        val prodScore = chip?.prodScore ?: 1200
        val threads = chip?.threads ?: 8
        val st = chip?.st ?: 800
        val spec = profile.spec
        val ramGb = spec?.ram?.toDouble() ?: profile.measuredRamGb

        // Scores are normalised against fixed reference values and clamped, e.g. prodScore 3500
        // gives 0.5, while 14000 is capped at 1.35.
        val prodRatio = (prodScore / 7000.0).coerceIn(0.05, 1.35)
        val stRatio = (st / 1880.0).coerceIn(0.05, 1.35)

        // ARM 档位越靠后，出生能力越低（每档 -0.9%，最多 40 档）
        val armRankFactor = if (chip != null && chip.armRank > 0 && chip.armTier.isNotEmpty())
            // Example: armRank 11 gives 1 - 10*0.009 = 0.91; ranks above 41 stop lowering it, so
            // the factor bottoms out at 0.64.
            1.0 - ((chip.armRank - 1).coerceIn(0, 40) * 0.009) else 1.0

        // ATK：多核为主、单核为辅
        val baseAtk = ((prodRatio * 0.7 + stRatio * 0.3) * 118.0 * armRankFactor)
            .toInt().coerceIn(16, 300)
        // DEF：线程数 + 内存，按芯片年份修正
        val yearBonus = when {
            // Thresholds are checked from newest down and the first match wins, so a 2023 chip
            // gets 0.96.
            chip == null -> 1.0
            chip.year >= 2025 -> 1.04
            chip.year >= 2024 -> 1.0
            chip.year >= 2022 -> 0.96
            else -> 0.90
        }
        // Example: 8 threads, 8 GB and a 2024 chip give (16 + 24 + 17.6) * 1.0 = 57.
        val baseDef = ((16 + threads * 3.0 + ramGb * 2.2) * yearBonus)
            .toInt().coerceIn(18, 260)
        // SPD：单核为主
        val baseSpd = ((stRatio * 0.85 + prodRatio * 0.15) * 118.0 * armRankFactor)
            .toInt().coerceIn(20, 300)

        // 按族谱倍率修正
        val atk0 = (baseAtk * speciesAtkMul(species)).toInt()
        // Species multipliers are applied after the clamps above, so final stats can exceed them,
        // e.g. DEF 260 on a GOLEM becomes 312.
        val def0 = (baseDef * speciesDefMul(species)).toInt()
        val spd0 = (baseSpd * speciesSpdMul(species)).toInt()

        // A new pet starts at level 1 with zero experience and an empty record; chipKey is left
        // empty when no chip is known.
        return Pet(
            name = defaultName(variant, chip),
            species = species,
            variant = variant,
            chipKey = chip?.id ?: "",
            chipName = chip?.name ?: "未收录芯片",
            chipYear = chip?.year ?: 0,
            atk = atk0,
            def = def0,
            spd = spd0,
            level = 1,
            exp = 0,
            wins = 0,
            losses = 0,
            createdAt = System.currentTimeMillis(),
            ownerName = ownerName,
        )
    }

    /**
     * Species not listed here keep a multiplier of 1.0.
     */
    private fun speciesAtkMul(s: PetSpecies) = when (s) {
        PetSpecies.DRAGON -> 1.20
        PetSpecies.TITAN -> 1.10
        else -> 1.0
    }

    /** 旧版出生三维算法（无内存参数，DEF 按固定内存值计算） */
    fun legacyBaseline(chip: Cpu?): Triple<Int, Int, Int> {
        val prodScore = chip?.prodScore ?: 1200
        val threads = chip?.threads ?: 8
        val st = chip?.st ?: 800
        // This curve uses power laws instead of the linear ratios in born, and its results are not
        // scaled by species.
        val atk = (prodScore / 6.0).pow(0.62).toInt().coerceIn(18, 260)
        val def = (18 + threads * 3.2 + 28.799999999999997).toInt().coerceIn(20, 240)
        val spd = (st / 22.0).pow(0.70).toInt().coerceIn(24, 220)
        return Triple(atk, def, spd)
    }

    /** 按当前芯片重算出生三维（内存按 16GB 计） */
    fun bornBase(chip: Cpu?, species: PetSpecies): Triple<Int, Int, Int> {
        // Mirrors the formula in born, but DEF uses a fixed 16 GB instead of the device's RAM, so
        // the result depends only on chip and species.
        val prodScore = chip?.prodScore ?: 1200
        val threads = chip?.threads ?: 8
        val st = chip?.st ?: 800
        val prodRatio = (prodScore / 7000.0).coerceIn(0.05, 1.35)
        val stRatio = (st / 1880.0).coerceIn(0.05, 1.35)
        val armRankFactor = if (chip != null && chip.armRank > 0 && chip.armTier.isNotEmpty()) 1.0 - ((chip.armRank - 1).coerceIn(0, 40) * 0.009) else 1.0
        val yearBonus = when {
            chip == null -> 1.0
            chip.year >= 2025 -> 1.04
            chip.year >= 2024 -> 1.0
            chip.year >= 2022 -> 0.96
            else -> 0.90
        }
        val baseAtk = ((prodRatio * 0.7 + stRatio * 0.3) * 118.0 * armRankFactor).toInt().coerceIn(16, 300)
        val baseDef = ((16 + threads * 3.0 + 16 * 2.2) * yearBonus).toInt().coerceIn(18, 260)  // 16GB 口径
        val baseSpd = ((stRatio * 0.85 + prodRatio * 0.15) * 118.0 * armRankFactor).toInt().coerceIn(20, 300)
        return Triple((baseAtk * speciesAtkMul(species)).toInt(),
                      (baseDef * speciesDefMul(species)).toInt(),
                      (baseSpd * speciesSpdMul(species)).toInt())
    }

    /** 对外提供每级三维增益 */
    fun levelGainPublic(s: PetSpecies) = levelGain(s)

    private fun speciesDefMul(s: PetSpecies) = when (s) {
        PetSpecies.TITAN -> 1.10
        PetSpecies.GOLEM -> 1.20
        else -> 1.0
    }
    private fun speciesSpdMul(s: PetSpecies) = when (s) {
        PetSpecies.PHANTOM -> 1.20
        else -> 1.0
    }

    private fun defaultName(v: PetVariant, chip: Cpu?): String {
        // Uses the last space-separated word of the chip name, cut to 8 characters, followed by
        // the variant name.
        val tail = chip?.name?.split(" ")?.lastOrNull()?.take(8) ?: "小"
        return "$tail${v.name}"
    }

    /**
     * Public entry for the same naming rule that born uses.
     */
    fun nameFor(v: PetVariant, chip: Cpu?): String = defaultName(v, chip)

    /**
     * 把宠物还原到 1 级基线：扣除各级升级带来的三维增益，等级设为 1、经验归零。
     */
    fun baselineFor(pet: Pet): Pet {
        // Removes the per-level gains for every level above 1, e.g. a level 5 DRAGON with ATK 50
        // gets 50 - 3*4 = 38; each stat floors at 1.
        val (a, d, s) = levelGain(pet.species)
        val up = (pet.level - 1).coerceAtLeast(0)
        return pet.copy(atk = (pet.atk - a * up).coerceAtLeast(1),
            def = (pet.def - d * up).coerceAtLeast(1), spd = (pet.spd - s * up).coerceAtLeast(1),
            level = 1, exp = 0)
    }

    /* ---------- 训练（升级 + 进化 + 掉道具） ---------- */

    data class TrainResult(val pet: Pet?, val message: String) {
        /**
         * A result carries a pet only on success; a null pet means the call was refused, and
         * message says why.
         */
        val ok: Boolean get() = pet != null
    }

    fun train(pet: Pet, minutesSinceLastTrain: Int, rng: Random = Random.Default): TrainResult {
        // Negative elapsed time is rejected before the cooldown check.
        if (minutesSinceLastTrain < 0) return TrainResult(null, "数据异常，稍后再试")
        if (minutesSinceLastTrain < TRAIN_COOLDOWN_MIN) {
            val left = TRAIN_COOLDOWN_MIN - minutesSinceLastTrain
            // Example: 25 minutes since the last train leaves 35, which is shown with no hour
            // part.
            val h = left / 60; val m = left % 60
            return TrainResult(null, "再等 ${if (h > 0) "$h 小时 " else ""}$m 分钟就能训练了")
        }
        // itemsGot is counted on every successful train, since each one also draws an item below.
        var p = pet.copy(exp = pet.exp + TRAIN_BASE, itemsGot = pet.itemsGot + 1)
        val logs = mutableListOf<String>()
        // The stage is captured before levelling, so an evolution caused by the level-ups or by
        // the item can be reported.
        val evoBefore = p.stage
        // 经验溢出时连续升级，每升一级得一个成长宝箱
        var boxes = 0
        // Loops because one gain may cover several levels; expNeed is re-read after each level,
        // and the leftover experience carries over.
        while (p.exp >= p.expNeed) {
            p = p.copy(level = p.level + 1, exp = p.exp - p.expNeed, boxes = p.boxes + 1)
            boxes++
            // 升级按族谱级差增加三维
            val (a, d, s) = levelGain(p.species)
            p = p.copy(atk = p.atk + a, def = p.def + d, spd = p.spd + s)
        }
        // The item draw is given the same rng, so a seeded rng makes the whole training result
        // repeatable.
        val item = Items.trainScrap(rng)
        p = Items.apply(p, item)
        if (p.stage != evoBefore) {
            logs.add("进化到「${p.stage.label}」！")
            if (p.stage == PetStage.YOUTH) logs.add("花色显现：${p.variant.name}")
            if (p.stage == PetStage.ADULT) logs.add("长成完全体")
        }
        // Compared against the incoming pet, so a multi-level jump is reported once, with the
        // final level.
        if (p.level > pet.level) logs.add("升到 Lv.${p.level}")
        if (boxes > 0) logs.add("获得 $boxes 个成长宝箱")
        logs.add("${item.emoji}${item.name}（${item.effectText}）")
        return TrainResult(p, logs.joinToString("，"))
    }

    /** 每级三维（ATK, DEF, SPD）的固定增益，按族谱区分 */
    private fun levelGain(s: PetSpecies) = when (s) {
        // Every species gains 6 points per level in total; only the split between the three stats
        // differs.
        PetSpecies.DRAGON   -> Triple(3, 2, 1)
        PetSpecies.PHANTOM  -> Triple(1, 2, 3)
        PetSpecies.TITAN    -> Triple(2, 3, 1)
        PetSpecies.GOLEM    -> Triple(2, 3, 1)
        PetSpecies.FOX      -> Triple(2, 2, 2)
        PetSpecies.BEAR     -> Triple(2, 2, 2)
    }

    /* ---------- PK ---------- */

    data class Round(val text: String, val aHp: Int, val bHp: Int)
    /**
     * win is always from the first pet's side.
     */
    data class BattleResult(val win: Boolean, val rounds: List<Round>, val summary: String)

    fun battle(a: Pet, b: Pet, rng: Random = Random.Default): BattleResult {
        // 双方各 100 血，最多 12 回合
        var aHp = 100; var bHp = 100
        val rounds = mutableListOf<Round>()
        val aRed = a.redItems
        val bRed = b.redItems
        // 速度领先 15% 以上者先手，否则随机
        val aTurn = when {
            // The order is fixed once for all rounds, e.g. spd 116 vs 100 lets a strike first
            // every round, while 115 vs 100 leaves it to a coin flip.
            a.spd > b.spd * 1.15 -> true
            b.spd > a.spd * 1.15 -> false
            else -> rng.nextBoolean()
        }
        var turn = 0
        /**
         * Each turn is one exchange; the second strike is skipped if the first knocked the target
         * out.
         */
        while (aHp > 0 && bHp > 0 && turn < 12) {
            turn++
            if (aTurn) {
                val (dmg, tag) = damage(a.atk, b.def, rng, aRed)
                bHp -= dmg
                // The stored HP is clamped at 0 for display, while the running total may go
                // negative.
                rounds.add(Round("${a.name} 出手，造成 $dmg 伤害$tag", aHp, bHp.coerceAtLeast(0)))
                if (bHp > 0) {
                    val (d2, t2) = damage(b.atk, a.def, rng, bRed)
                    aHp -= d2
                    rounds.add(Round("${b.name} 反击，造成 $d2 伤害$t2", aHp.coerceAtLeast(0), bHp))
                }
            } else {
                val (dmg, tag) = damage(b.atk, a.def, rng, bRed)
                aHp -= dmg
                rounds.add(Round("${b.name} 先手，造成 $dmg 伤害$tag", aHp.coerceAtLeast(0), bHp))
                if (aHp > 0) {
                    val (d2, t2) = damage(a.atk, b.def, rng, aRed)
                    bHp -= d2
                    rounds.add(Round("${a.name} 反击，造成 $d2 伤害$t2", aHp, bHp.coerceAtLeast(0)))
                }
            }
        }
        /**
         * a wins by knocking b out while still standing, or by having more HP after 12 turns; a
         * tie at the limit counts as a loss.
         */
        val win = bHp <= 0 && aHp > 0 || (aHp > bHp && turn >= 12)
        /**
         * The knockout cases are checked before the round-limit cases, so the summary matches how
         * the fight ended.
         */
        val summary = when {
            aHp <= 0 -> "${a.name} 被击败了，${b.name} 获胜"
            bHp <= 0 -> "${a.name} 赢下了这场对决"
            win -> "打满回合，${a.name} 以残血优势胜出（剩余 $aHp vs $bHp）"
            else -> "打满回合，${b.name} 获胜（剩余 $aHp vs $bHp）"
        }
        return BattleResult(win, rounds, summary)
    }

    fun damage(atk: Int, def: Int, rng: Random = Random.Default, redItems: Int = 0): Pair<Int, String> {
        // Subtracts 55% of defence from attack with a floor of 3, then scales by a random factor
        // in [0.75, 1.25); e.g. atk 100 and def 80 give 56, scaled to 42 through 69.
        val base = (atk - (def * 0.55).toInt()).coerceAtLeast(3)
        val v = base * (0.75 + rng.nextDouble() * 0.5)
        val dmg = v.toInt().coerceAtLeast(2)
        // 红色道具有概率打出双倍伤害：每件 +6%，封顶 30%
        if (redItems > 0 && rng.nextInt(100) < (redDoubleChance(redItems) * 100)) {
            // A successful double roll returns at once, so that strike gets no crit or block roll.
            return Pair(dmg * 2, "（双倍攻击！）")
        }
        return when {
            // Crit is rolled first at 15%, and block is rolled only when crit fails, so its
            // overall chance is 0.85 * 8% = 6.8%.
            rng.nextInt(100) < 15 -> Pair((dmg * 1.6).toInt(), "（暴击！）")
            rng.nextInt(100) < 8 -> Pair((dmg * 0.5).toInt().coerceAtLeast(2), "（被格挡）")
            else -> Pair(dmg, "")
        }
    }

    /**
     * RED_DOUBLE_FULL is the item count at which 5 * 0.06 reaches the 0.3 cap.
     */
    const val RED_DOUBLE_PER = 0.06
    const val RED_DOUBLE_CAP = 0.3
    const val RED_DOUBLE_FULL = 5

    /** 红色道具 → 双倍攻击的概率（每件 +6%，封顶 30%） */
    fun redDoubleChance(redItems: Int): Double =
        if (redItems <= 0) 0.0 else (redItems * RED_DOUBLE_PER).coerceAtMost(RED_DOUBLE_CAP)

    /** 每日 PK 上限 */
    const val PK_DAILY_LIMIT = 10

    /**
     * Day key in the device's default time zone; comparing it with pkDay is how the daily counters
     * reset.
     */
    fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date())

    /** "a:1,b:2" → 对各对手今日已挑战次数表 */
    private fun foeMap(s: String): LinkedHashMap<String, Int> =
        LinkedHashMap<String, Int>().also { map ->
            if (s.isBlank()) return@also
            // Entries with no colon, a leading colon or a non-numeric count are dropped, and
            // lastIndexOf lets keys contain colons, e.g. "a:1,b:x" gives {a=1}.
            s.split(",").forEach {
                val i = it.lastIndexOf(':')
                if (i > 0) it.substring(0, i).let { k -> it.substring(i + 1).toIntOrNull()
                    ?.let { c -> map[k] = c } }
            }
        }

    /** 今日已挑战某对手几次（换日返回 0） */
    fun foeChallengedToday(pet: Pet, rivalKey: String): Int {
        // A stale pkDay means the stored counts belong to another day.
        if (pet.pkDay != todayKey()) return 0
        return foeMap(pet.pkFoes)[rivalKey] ?: 0
    }

    /**
     * With a stale pkDay no PK has happened today, so the full limit is left.
     */
    fun pkLeftToday(pet: Pet): Int =
        if (pet.pkDay != todayKey()) PK_DAILY_LIMIT
        else (PK_DAILY_LIMIT - pet.pkCount).coerceAtLeast(0)

    /**
     * PK 收益结算：按今日对该对手累计挑战次数递减（每天上限 10 次）。
     *   首次 ×1.0 / 第 2 次 ×0.6 / 第 3 次 ×0.3 / 其后 ×0.1
     *   基础经验：胜 +30、负 +12 → 乘递减系数
     * rivalKey 为空串表示不记对手（只扣每日次数）。
     */
    fun settleAfterBattle(pet: Pet, win: Boolean, rivalKey: String = ""): Pair<Pet, String> {
        val today = todayKey()
        // The counters are reset in the copy when the stored day is stale, before the limit check.
        var p = if (pet.pkDay != today) pet.copy(pkDay = today, pkCount = 0, pkFoes = "") else pet
        if (p.pkCount >= PK_DAILY_LIMIT)
            // Returns the incoming pet unchanged once the limit is reached.
            return Pair(pet, "今日 $PK_DAILY_LIMIT 次 PK 已经用完，明天再来")

        // foes is the count before this battle, e.g. the third fight with the same rival today has
        // foes 2, so a win gives 30 * 0.3 = 9.
        val foes = if (rivalKey.isEmpty()) 0 else (foeMap(p.pkFoes)[rivalKey] ?: 0)
        val mul = when (foes) { 0 -> 1.0; 1 -> 0.6; 2 -> 0.3; else -> 0.1 }
        val base = if (win) 30 else 12
        // Example: a loss at x0.1 gives 12 * 0.1 = 1.2, truncated to 1.
        val gain = (base * mul).toInt().coerceAtLeast(1)

        // LinkedHashMap keeps rivals in first-seen order when the string is rebuilt.
        val pkFoes = foeMap(p.pkFoes).apply { if (rivalKey.isNotEmpty()) this[rivalKey] = foes + 1 }
            .entries.joinToString(",") { "${it.key}:${it.value}" }
        p = p.copy(exp = p.exp + gain,
            wins = p.wins + if (win) 1 else 0,
            losses = p.losses + if (win) 0 else 1,
            pkCount = p.pkCount + 1,
            pkFoes = pkFoes)
        val logs = mutableListOf<String>()
        if (mul < 1.0) logs.add("重复对手，经验递减 x$mul")
        // 经验溢出时连续升级，每级按族谱级差增加三维
        val evoBefore = p.stage
        var boxes = 0
        // Same overflow loop as in train, so PK experience can raise several levels at once.
        while (p.exp >= p.expNeed) {
            p = p.copy(level = p.level + 1, exp = p.exp - p.expNeed, boxes = p.boxes + 1)
            boxes++
            val (a, d, s) = levelGain(p.species)
            p = p.copy(atk = p.atk + a, def = p.def + d, spd = p.spd + s)
        }
        if (p.stage != evoBefore) {
            logs.add("进化到「${p.stage.label}」！")
            if (p.stage == PetStage.YOUTH) logs.add("花色显现：${p.variant.name}")
            if (p.stage == PetStage.ADULT) logs.add("长成完全体")
        }
        if (p.level > pet.level) logs.add("升到 Lv.${p.level}")
        if (boxes > 0) logs.add("获得 $boxes 个成长宝箱")
        // The win or loss line always comes first, before the decay and level-up notes.
        val head = listOf(if (win) "胜利，经验 +$gain" else "惜败，经验 +$gain")
        return Pair(p, (head + logs).joinToString("，"))
    }

    fun winChance(a: Pet, b: Pet, samples: Int = 400): Int {
        // The fixed seed makes the estimate repeatable for the same two pets.
        val rng = Random(20260220)
        var wins = 0
        repeat(samples) { if (battle(a, b, rng).win) wins++ }
        // Clamped to 3..97, so the result never shows certainty, e.g. 400 wins out of 400 gives
        // 97.
        return (wins * 100.0 / samples).toInt().coerceIn(3, 97)
    }

    fun preview(a: Pet, b: Pet): String {
        val gap = a.power - b.power
        return when {
            // Order matters: gaps within ±29 count as even, then any positive gap, then gaps
            // beyond -60.
            kotlin.math.abs(gap) < 30 -> "势均力敌，比的是三维分配和运气"
            gap > 0 -> "你占上风（战力高 $gap）"
            gap < -60 -> "对方更强（战力高 ${-gap}），翻盘要靠暴击"
            else -> "对方更强（战力高 ${-gap}），还有机会"
        }
    }
}
