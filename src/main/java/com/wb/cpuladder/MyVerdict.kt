/*
 * Builds a MyVerdict summary for a processor. verdictOf starts from a detected device chip, and
 * verdictOfRig starts from a chosen CPU with an optional GPU; verdictOfRig hands chips in the
 * mobile ARM group to mobileVerdictOfCpu. Each path ranks the chip by its position in the
 * PROD-sorted list from CpuDb. ARM paths also rank it within the pool that shares its armGroup.
 * Rank becomes a percentile as (total - rank + 1) / total * 100. Tier text, age standing and
 * advice lines come from the private helpers, and MyVerdict's computed properties choose mobile or
 * desktop labels from category.
 */
package com.wb.cpuladder

/**
 * Holds every string and number a verdict card shows. category defaults to desktop, and only the
 * value mobile switches the derived labels below.
 */
data class MyVerdict(
    val hasChip: Boolean, val tierId: String, val tierName: String, val tierLabel: String,
    val tierDesc: String, val tierColor: String, val score: Int,
    val rankAll: Int, val totalAll: Int, val rankArm: Int, val totalArm: Int,
    val percentile: Double, val headline: String, val detail: String,
    val crossName: String, val crossDelta: Double, val yearsOld: Int,
    val standing: String, val advice: List<String>, val uses: List<Use>,
    val category: String = "desktop"
) {
    val isMobile get() = category == "mobile"
    val cardTitle get() = when (category) {
        "mobile" -> "这台手机什么水平"
        "laptop" -> "这台笔记本什么水平"
        else -> "这台电脑什么水平"
    }
    val rankLabel get() = if (isMobile) "同档排名" else "全库排名"
    val rankSubLabel get() = if (isMobile) "同档安卓/iOS" else "全部处理器"
    /**
     * A mobile verdict with a non-empty ARM pool shows the in-group total and rank. Any other
     * verdict, including a mobile one whose totalArm is 0, falls back to the whole-database
     * figures.
     */
    val rankTotal get() = if (isMobile && totalArm > 0) totalArm else totalAll
    val rankCurrent get() = if (isMobile && totalArm > 0) rankArm else rankAll
    val barLeft get() = if (isMobile) "入门机型" else "上古处理器"
    val barRight get() = if (isMobile) "当前旗舰" else "当前天花板"
}

/**
 * Maps a tier id to a one-line headline. Any id outside S through D, including the dash used when
 * no chip matched, gets the low-end text.
 */
private fun tierDescTitle(t: String) = when (t) {
    "S" -> "旗舰级手机，当前第一梯队"
    "A" -> "次旗舰手机，主力机里算快的"
    "B" -> "中高端机型，日常完全够用"
    "C" -> "中端主力机，轻负载顺畅"
    "D" -> "入门机型，够用但别指望重活"
    else -> "低端 / 老旧机型，只适合基础场景"
}

/**
 * Builds the tier paragraph with the chip name inserted. An unknown tier id falls to the last
 * branch.
 */
private fun tierDesc(t: String, name: String, standing: String) = when (t) {
    "S" -> "${name} 是当前移动端的头部芯片，大型手游高画质、多任务切换、端侧 AI 都能吃下。这台手机的性能瓶颈基本不在芯片。"
    "A" -> "${name} 属于次旗舰档，除了极限高负载，日常使用和手游都很难感到卡顿。用三四年问题不大。"
    "B" -> "${name} 是中高端主力芯片，刷视频、社交、中度游戏都顺畅。原神这类大型手游建议中画质，长时间高画质会发热降频。"
    "C" -> "${name} 属于中端主流，日常使用、短视频、轻量手游没问题。大型 3D 手游要降画质，重负载会明显发热。"
    "D" -> "${name} 性能偏入门，微信、短视频、网页这些够用。多任务和大型手游会吃力，适合当备用机或给老人用。"
    else -> "${name} 属于低端或较老平台，只适合通话、聊天、看视频这类基础用途。新系统和大 App 可能已经开始吃力。"
}

/**
 * Turns a release year into an age phrase relative to now. A year of zero or below reads as
 * unknown, and a year at or after now reads as new. For example, a chip three years older than now
 * hits the 2..3 branch, and anything over ten years gets the old-platform text.
 */
private fun standOf(year: Int, now: Int = 2026): String {
    if (year <= 0) return "年份未知"
    val age = now - year
    if (age <= 0) return "当年新款"
    if (age == 1) return "上一代"
    if (age in 2..3) return "${age} 年前的主力"
    if (age in 4..6) return "${age} 年前的老将"
    if (age in 7..10) return "${age} 年前的经典"
    return "${age} 年前的老平台"
}

// ─── 手机档解读文案 ───

private fun mobileDetail(tierId: String, cpu: Cpu, rankArm: Int, totalArm: Int, pctArm: Double, ramGb: Int, measuredRam: Double): String {
    // Composes the mobile detail in order: rank and percentile within the ARM pool, then the tier
    // paragraph, then RAM if known. %.0f rounds the percentile to a whole number.
    val sb = StringBuilder()
    sb.append("${cpu.name}（${cpu.cores}，${cpu.year} 年）在 $totalArm 款手机/平板芯片里排 #$rankArm，")
    sb.append(String.format("超过 %.0f%% 的机型。", pctArm))
    sb.append("\n\n")
    sb.append(tierDesc(tierId, cpu.name, ""))
    // 规格表内存优先，没有时用实测值
    val ram = if (ramGb > 0) ramGb.toDouble() else measuredRam
    // Only a positive value is printed, so the RAM sentence is dropped when both sources are zero.
    if (ram > 0) sb.append(String.format("\n\n本机内存 %.0f GB。", ram))
    return sb.toString()
}

// ─── 适合什么 ───

private fun advice(cpu: Cpu?, tier: String, ram: Double, mob: Boolean, year0: Int): List<String> {
    // Collects up to three of the chip's use tags, highest lv first. lv 1 to 3 map to graded
    // wording, and any other lv maps to not suitable.
    val list = mutableListOf<String>()
    if (cpu != null) {
        cpu.uses.sortedByDescending { it.lv }.take(3).forEach { u ->
            val ls = when (u.lv) { 1 -> "勉强"; 2 -> "可以"; 3 -> "轻松"; else -> "不适合" }
            list.add("${u.k}：$ls — ${u.t}")
        }
    }
    // An explicit positive year wins, and otherwise the chip's year is used. With no chip the year
    // is 0, which skips the release-year line.
    val y = if (year0 > 0) year0 else cpu?.year ?: 0
    // 手机称"运存"，桌面称"内存"
    val ml = if (mob) "运存" else "内存"
    // Exactly one RAM line is always added. The thresholds are checked from high to low, so 12 GB
    // lands in the 8 GB branch, and 3.5 GB prints with one decimal in the last branch.
    if (ram >= 16) list.add("$ml ${String.format("%.0f", ram)} GB，多任务和大型${if (mob) "手游" else "游戏"}都不用担心被杀后台")
    else if (ram >= 8) list.add("$ml ${String.format("%.0f", ram)} GB，日常多开够用，重度多任务略紧")
    else if (ram >= 6) list.add("$ml ${String.format("%.0f", ram)} GB，正常使用可以，同时开多个大型 App 会重载")
    else if (ram >= 4) list.add("$ml ${String.format("%.0f", ram)} GB 偏少，建议少开后台、定期清理")
    else list.add("$ml 仅 ${String.format("%.1f", ram)} GB，只能支撑基础使用")
    // Only positive years up to the cutoff add the update warning, so an unknown year of 0 is
    // excluded by the range.
    if (y in 1..2020) list.add("发布于 $y，系统大版本更新大概率已经停止，注意安全补丁情况")
    return list
}

// ─── 入口 ───

fun verdictOf(db: CpuDb, dev: DeviceChip, profile: DeviceProfile): MyVerdict {
    val c = dev.chip

    // ─── 未匹配到天梯库的新型号：只给出识别信息和基础硬件事实 ───
    if (c == null) {
        // With no matched chip, the verdict carries only detection facts. Score and ranks are
        // zero, totalAll is still the database size, and the advice lines are built from the raw
        // core, frequency, ABI and RAM text.
        return MyVerdict(
            hasChip = false, tierId = "-", tierName = "未收录", tierLabel = "no data",
            tierDesc = "该芯片暂未进入天梯库", tierColor = "#98A2B3",
            score = 0, rankAll = 0, totalAll = db.cpus.size, rankArm = 0, totalArm = 0, percentile = 0.0,
            headline = "识别到 ${dev.chipName}，但天梯库里还没有这颗芯片",
            detail = "已读到平台型号码 ${dev.socModel}（${dev.socVendor}），不过暂时没有对应的跑分数据。" +
                    "可以在 ARM 分类里用型号关键字搜一下，或等下次数据更新。",
            crossName = "", crossDelta = 0.0, yearsOld = 0, standing = "未收录",
            advice = listOf(
                "核心数 ${dev.totalCores}，最高主频 ${dev.bigCoreMaxMhz} MHz",
                "指令集 ${dev.cpuAbi}",
                "内存 ${profile.ramText}",
            ),
            uses = emptyList(),
        )
    }

    // The ARM tier takes precedence, and an empty armTier falls back to the production tier.
    val tierId = c.armTier.ifEmpty { c.prodTier }
    val td = db.tierOf(tierId)

    // 判断是否为手机平板芯片
    val isMobile = c.isArm && c.armGroup == "mobile"

    // ─── 通用排名计算 ───
    val allProd = db.sortedBy(Track.PROD)
    // Rank is the 1-based position in the PROD-sorted list. With 200 entries, rank 1 gives (200 -
    // 1 + 1) / 200 * 100 = 100, and rank 200 gives 0.5.
    val rank = allProd.indexOfFirst { it.id == c.id } + 1
    val pct = if (allProd.isEmpty()) 0.0 else (allProd.size - rank + 1).toDouble() / allProd.size * 100

    // 同组 ARM 芯片池内的排名和分位
    val mobPool = db.cpus.filter { it.isArm && it.armGroup == c.armGroup }.sortedByDescending { it.prodScore }
    // The pool sorts same-group chips by prodScore descending, so rankArm does not depend on the
    // PROD track order.
    val rankArm = mobPool.indexOfFirst { it.id == c.id } + 1
    val totalArm = mobPool.size
    val pctArm = if (mobPool.isEmpty()) 0.0 else (totalArm - rankArm + 1).toDouble() / totalArm * 100

    // ─── 手机用同组池分位，其他用全库分位 ───
    val tpct = if (isMobile) pctArm else pct
    val standing = standOf(c.year)
    // Age is clamped at zero so a year after the reference year does not go negative, and an
    // unknown year gives 0.
    val age = if (c.year > 0) Math.max(0, 2026 - c.year) else 0

    // category is set to mobile only for the mobile ARM group, so this path never yields laptop,
    // and those verdicts get the desktop labels.
    return MyVerdict(
        hasChip = true, tierId = tierId,
        tierName = td.name, tierLabel = td.label,
        tierDesc = td.desc, tierColor = td.color,
        score = c.prodScore, rankAll = rank, totalAll = allProd.size,
        rankArm = rankArm, totalArm = totalArm, percentile = tpct,
        headline = tierDescTitle(tierId),
        detail = if (isMobile) mobileDetail(tierId, c, rankArm, totalArm, pctArm, profile.spec?.ram ?: 0, profile.measuredRamGb)
                 else tierDesc(tierId, c.name, standing),
        crossName = c.crossName, crossDelta = c.crossDelta, yearsOld = age,
        standing = standing,
        advice = advice(c, tierId, profile.spec?.ram?.toDouble() ?: profile.measuredRamGb, isMobile, c.year),
        uses = c.uses, category = if (isMobile) "mobile" else "desktop"
    )
}

/**
 * 手机平台的整机结论：分位在同组 ARM 芯片池内计算。
 */
private fun mobileVerdictOfCpu(db: CpuDb, cpu: Cpu, profile: DeviceProfile?, title: String): MyVerdict {
    // Mirrors the mobile branch of verdictOf for a CPU picked directly, with the profile optional.
    val tierId = cpu.armTier.ifEmpty { cpu.prodTier }
    val allProd = db.sortedBy(Track.PROD)
    val rank = allProd.indexOfFirst { it.id == cpu.id } + 1

    val mobPool = db.cpus.filter { it.isArm && it.armGroup == cpu.armGroup }.sortedByDescending { it.prodScore }
    val rankArm = mobPool.indexOfFirst { it.id == cpu.id } + 1
    val totalArm = mobPool.size
    val pctArm = if (mobPool.isEmpty()) 0.0 else (totalArm - rankArm + 1).toDouble() / totalArm * 100

    // A null profile leaves both RAM values at zero, so the detail leaves out RAM.
    val ram = profile?.spec?.ram ?: 0
    val measuredRam = profile?.measuredRamGb ?: 0.0
    val td = db.tierOf(tierId)

    return MyVerdict(
        hasChip = true, tierId = tierId,
        tierName = td.name, tierLabel = td.label,
        tierDesc = td.desc, tierColor = td.color,
        score = cpu.prodScore, rankAll = rank, totalAll = allProd.size,
        rankArm = rankArm, totalArm = totalArm, percentile = pctArm,
        headline = tierDescTitle(tierId),
        detail = mobileDetail(tierId, cpu, rankArm, mobPool.size, pctArm, ram, measuredRam),
        crossName = cpu.crossName, crossDelta = cpu.crossDelta,
        yearsOld = if (cpu.year > 0) Math.max(0, 2026 - cpu.year) else 0,
        standing = standOf(cpu.year),
        advice = advice(cpu, tierId, profile?.spec?.ram?.toDouble() ?: measuredRam, true, cpu.year),
        uses = cpu.uses, category = "mobile"
    )
}

/**
 * CPU+GPU 组成的整机结论。选了显卡时组合评估走 [CpuDb.evaluate]（平衡度 + 1080p/2K/4K 场景 + 文字结论）。
 */
fun verdictOfRig(db: CpuDb, cpu: Cpu, gpu: Gpu?, title: String, profile: DeviceProfile? = null): MyVerdict {
    // 手机芯片走专用路径
    if (cpu.isArm && cpu.armGroup == "mobile") return mobileVerdictOfCpu(db, cpu, profile, title)

    // 通用排名
    val allProd = db.sortedBy(Track.PROD)
    // Rigs rank only against the whole PROD list, and rankArm and totalArm are left at 0 in the
    // result.
    val rank = allProd.indexOfFirst { it.id == cpu.id } + 1
    val pct = if (allProd.isEmpty()) 0.0 else (allProd.size - rank + 1).toDouble() / allProd.size * 100

    // This path uses prodTier even for ARM chips outside the mobile group, whereas verdictOf
    // prefers armTier.
    val tier = cpu.prodTier
    val td = db.tierOf(tier)

    // evaluate runs only when a GPU is chosen. Its balance, verdict, per-resolution and detail
    // strings feed the GPU sentence, the detail paragraph and the last advice line.
    val combo = gpu?.let { db.evaluate(cpu, it) }
    val gpuSentence = if (gpu != null) {
        "显卡 ${gpu.name}（${gpu.tier} 档，${gpu.vramText} 显存），组合评级「${combo!!.balance}」\u2014\u2014 ${combo.verdict}。"
    } else "未选显卡，以下结论仅按 CPU 判断。"

    // The headline wording is specific to rigs and keyed by the same tier letters, with unknown
    // tiers falling to the old-platform text.
    val headline = when (tier) {
        "S" -> "顶级配置，当前第一梯队"
        "A" -> "高端配置，重活都能接"
        "B" -> "主流配置，日常生产力和主流游戏够用"
        "C" -> "中端配置，办公与轻度游戏为主"
        "D" -> "入门配置，处理日常任务"
        else -> "老旧平台，基础用途"
    }

    val detail = buildString {
        append("${title} 的处理器是 ${cpu.name}（${cpu.cores}，${cpu.year} 年），")
        // The rank and total are interpolated by the string template before String.format runs, so
        // only the percentile goes through %.0f.
        append(String.format("生产力全库排名 #$rank / ${allProd.size}，超越 %.0f%% 的处理器。", pct))
        append("\n\n")
        append(gpuSentence)
        if (combo != null) {
            append("\n\n1080p：${combo.res1080}；2K：${combo.res2k}；4K：${combo.res4k}。")
        }
    }

    // 适合什么 — 处理器标签 + 显卡标签
    val advice = mutableListOf<String>()
    // Lists up to three CPU tags and then up to two GPU tags, each highest lv first, with the same
    // level wording as advice().
    cpu.uses.sortedByDescending { it.lv }.take(3).forEach { u ->
        val ls = when (u.lv) { 1 -> "勉强"; 2 -> "可以"; 3 -> "轻松"; else -> "不适合" }
        advice.add("${u.k}：$ls — ${u.t}")
    }
    if (gpu != null) {
        gpu.uses.sortedByDescending { it.lv }.take(2).forEach { u ->
            val ls = when (u.lv) { 1 -> "勉强"; 2 -> "可以"; 3 -> "轻松"; else -> "不适合" }
            advice.add("显卡·${u.k}：$ls — ${u.t}")
        }
    }
    if (combo != null) advice.add("搭配建议：${combo.detail}")

    // category is omitted, so rig verdicts take the desktop default.
    return MyVerdict(
        hasChip = true, tierId = tier, tierName = td.name, tierLabel = td.label, tierDesc = td.desc, tierColor = td.color,
        score = cpu.prodScore, rankAll = rank, totalAll = allProd.size,
        rankArm = 0, totalArm = 0, percentile = pct,
        headline = headline, detail = detail,
        crossName = cpu.crossName, crossDelta = cpu.crossDelta,
        yearsOld = if (cpu.year > 0) Math.max(0, 2026 - cpu.year) else 0,
        standing = standOf(cpu.year),
        advice = advice, uses = cpu.uses
    )
}
