/*
 * Loads a catalog of CPUs, GPUs, phones and an SoC-to-platform table from JSON into an immutable
 * CpuDb, then answers lookups, rankings and pairing checks over it. load prefers a pack in
 * filesDir and falls back to the bundled asset, and parse builds every list. The lookup maps are
 * built from those lists once, when the object is constructed. Text matching compares
 * normalize(query) with each entry's stored keys as they are, so keys only match if they are
 * already in that normalized form. Track-based helpers choose which score and tier fields ranking
 * uses, and evaluate turns the gap between a CPU's game tier and a GPU's tier into a verdict.
 */
package com.wb.cpuladder

import android.content.Context
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * The lookup maps are declared in the class body, so equals, hashCode and copy use only the
 * constructor lists, and copy rebuilds the maps.
 */
data class CpuDb(
    val meta: Meta,
    val tiers: List<Tier>,
    val cpus: List<Cpu>,
    val gpus: List<Gpu>,
    val devices: List<Device> = emptyList(),   // 手机整机
    val platformMap: Map<String, String> = emptyMap(),   // SoC 型号（小写 key）-> 精细平台
) {
    /**
     * associateBy keeps the last entry for a duplicate id.
     */
    val byId = cpus.associateBy { it.id }
    val gpuById = gpus.associateBy { it.id }
    val tierMap = tiers.associateBy { it.id }

    companion object {
        /**
         * Suffixes are tried in list order and only the first match is removed, so longer forms
         * such as 卫星通信版, 全网通版 and 国行版 are listed before shorter forms they end with. Entries are
         * lowercase because they are compared with normalized text.
         */
        val DEVICE_NAME_SUFFIXES = listOf("卫星通信版", "卫星通话版", "天通卫星版", "卫星版", "非凡大师", "典藏版", "艺术版", "尊享版", "至臻版", "联名版", "国内版", "全网通版", "公开版", "合约版", "国行版", "国行", "标准版", "普通版", "全网通", "5g版")
        /**
         * "+" is expanded before the filter removes spaces, so "Mate 60 Pro+" becomes
         * "mate60proplus". Only a-z, 0-9 and CJK unified ideographs survive.
         */
        fun normalize(s: String): String {
            val l = s.lowercase().replace("+", " plus ")
            return l.replace(Regex("[^a-z0-9\\u4e00-\\u9fff]"), "")
        }
        fun stripEditionSuffix(normalized: String): String {
            for (sfx in DEVICE_NAME_SUFFIXES) {
                // At least four characters must remain after stripping. For example, "mate60卫星版"
                // has 9 characters, which is more than 3 + 3, so it becomes "mate60".
                if (normalized.endsWith(sfx) && normalized.length > sfx.length + 3) {
                    return normalized.dropLast(sfx.length)
                }
            }
            return normalized
        }

        /** 优先读取 filesDir 下的数据包（过小或解析失败则删除），否则读取内置 assets 数据。 */
        fun load(ctx: Context): CpuDb {
            val file = File(ctx.filesDir, "data_pack.json")
            // A file of 1024 bytes or fewer is not read and is left on disk, so the asset is used
            // instead.
            if (file.exists() && file.length() > 1024L) {
                try {
                    return parse(file.readText())
                } catch (e: Exception) {
                    // The file is deleted so later loads do not retry a pack that fails to parse,
                    // and control falls through to the asset.
                    file.delete()
                }
            }
            // Any failure to read or parse the bundled asset propagates to the caller.
            val raw = BufferedReader(InputStreamReader(ctx.assets.open("cpu_tiers.json"), Charsets.UTF_8)).use { it.readText() }
            return parse(raw)
        }

        /**
         * Fields read with getX are required and throw JSONException when absent. Fields read with
         * optX fall back to the given defaults. meta, tiers and cpus are required, while gpus,
         * devices and platformMap may be missing.
         */
        fun parse(raw: String): CpuDb {
            fun strList(o: JSONObject, key: String): List<String> {
                val out = ArrayList<String>()
                val a = o.optJSONArray(key)
                if (a != null) {
                    for (i in 0 until a.length()) out.add(a.getString(i))
                }
                return out
            }
            fun useList(o: JSONObject): List<Use> {
                val out = ArrayList<Use>()
                val a = o.optJSONArray("uses")
                if (a != null) {
                    for (i in 0 until a.length()) {
                        val u = a.getJSONObject(i)
                        // A use entry without k, lv or t becomes "", 0 or "".
                        out.add(Use(u.optString("k"), u.optInt("lv", 0), u.optString("t")))
                    }
                }
                return out
            }

            val root = JSONObject(raw)
            val m = root.getJSONObject("meta")
            val meta = Meta(
                m.optString("version"), m.optString("updated"), m.optString("benchmark"),
                m.optInt("total"), m.optInt("maxScore"), m.optInt("estimatedBefore", 2009), m.optString("note"),
            )

            val tierList = ArrayList<Tier>()
            val ta = root.getJSONArray("tiers")
            for (i in 0 until ta.length()) {
                val o = ta.getJSONObject(i)
                tierList.add(Tier(o.getString("id"), o.getString("name"), o.getString("label"), o.getString("desc"), o.getString("color")))
            }

            val cpuList = ArrayList<Cpu>()
            val ca = root.getJSONArray("cpus")
            for (i in 0 until ca.length()) {
                val o = ca.getJSONObject(i)
                cpuList.add(
                    Cpu(
                        o.getString("id"), o.getString("name"), o.getString("brand"),
                        o.getString("platform"), o.getString("platformRaw"), o.getString("cores"),
                        o.getInt("st"), o.getInt("mt"), o.optInt("year", 0), o.getInt("rank"), o.getString("tier"),
                        o.getDouble("index"), o.getDouble("percentile"), o.getDouble("logPos"),
                        o.optBoolean("estimated", false), o.optString("era", ""),
                        o.optInt("gameScore", o.getInt("st")), o.optString("gameTier", o.getString("tier")),
                        o.optInt("prodScore", o.getInt("mt")), o.optString("prodTier", o.getString("tier")),
                        o.optString("armTier", ""), o.optInt("armRank", 0), o.optString("armGroup", ""),
                        o.optDouble("armPercentile", 0.0),
                        o.optString("crossName", ""), o.optString("crossId", ""), o.optString("crossPlatformRaw", ""),
                        o.optDouble("crossDelta", 0.0),
                        useList(o), o.optString("bestFor", ""), strList(o, "aliases"), strList(o, "keys"),
                    )
                )
            }

            val gpuList = ArrayList<Gpu>()
            val ga = root.optJSONArray("gpus")
            if (ga != null) {
                for (i in 0 until ga.length()) {
                    val o = ga.getJSONObject(i)
                    gpuList.add(
                        Gpu(
                            o.getString("id"), o.getString("name"), o.getString("brand"),
                            o.getDouble("idx"), o.optDouble("vram", 0.0), o.optInt("year", 0),
                            o.getString("tier"), o.optString("kind", "消费级"),
                            useList(o), o.optString("bestFor", ""), strList(o, "aliases"), strList(o, "keys"),
                        )
                    )
                }
            }

            val deviceList = ArrayList<Device>()
            val da = root.optJSONArray("devices")
            if (da != null) {
                for (i in 0 until da.length()) {
                    val o = da.getJSONObject(i)
                    deviceList.add(
                        Device(
                            o.getString("name"), o.optString("brand", ""), o.optInt("year", 0),
                            o.optInt("ram", 0), o.optInt("rom", 0), o.optDouble("inch", 0.0),
                            o.optInt("w", 0), o.optInt("h", 0), o.optInt("hz", 0),
                            o.optInt("chg", 0), o.optInt("bat", 0), o.optString("soc", ""),
                            strList(o, "keys"),
                        )
                    )
                }
            }

            val pm = HashMap<String, String>()
            val po = root.optJSONObject("platformMap")
            if (po != null) {
                val it = po.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    val v = po.optString(k)
                    // Keys are lowercased and entries with an empty key or value are skipped. Two
                    // keys that differ only in case collapse, and the one read later wins.
                    if (k.isNotEmpty() && v.isNotEmpty()) pm[k.lowercase()] = v
                }
            }
            return CpuDb(meta, tierList, cpuList, gpuList, deviceList, pm)
        }
    }

    /** SoC 型号小写并去除非字母数字后查 platformMap；精确未命中时取长度≥5 的最长前缀匹配；都未命中返回 null。 */
    fun platformOf(socModel: String): String? {
        // Unlike normalize, this strips everything except a-z and 0-9, so CJK text is dropped from
        // the key.
        if (platformMap.isEmpty()) return null
        val key = Regex("[^a-z0-9]").replace(socModel.lowercase(), "")
        if (key.isEmpty()) return null
        platformMap[key]?.let { return it }  // 精确命中
        var best: String? = null; var bestLen = 0
        // Only one map key of a given length can be a prefix of key, so the longest-prefix result
        // does not depend on HashMap order. For example, "SM8550-AB" becomes "sm8550ab", and if
        // the map only has "sm8550", that key's platform is returned.
        for ((k, v) in platformMap) {
            if (k.length >= 5 && key.startsWith(k) && k.length > bestLen) { bestLen = k.length; best = v }
        }
        return best
    }
    fun hasChipNamed(name: String): Boolean = cpus.any { it.name == name }
    /**
     * There are four passes, each over the queries in order. The first takes an exact key. The
     * second takes an exact key after stripping an edition suffix. The third takes the longest key
     * of at least 4 characters contained in the query. The fourth takes any key that contains a
     * query of at least 6 characters.
     */
    fun findDevice(vararg names: String): Device? {
        if (devices.isEmpty()) return null
        val queries = names.asSequence()
            .filter { it.isNotBlank() }
            .map { normalize(it) }
            .filter { it.isNotEmpty() }
            .toList()
        if (queries.isEmpty()) return null
        for (q in queries) {
            devices.firstOrNull { q in it.keys }?.let { return it }
        }
        for (q in queries) {
            val stripped = stripEditionSuffix(q)
            if (stripped.isNotEmpty() && stripped != q) {
                devices.firstOrNull { stripped in it.keys }?.let { return it }
            }
        }
        var bestInfix: Device? = null
        var bestLen = 0
        for (q in queries) {
            for (d in devices) for (k in d.keys) {
                if (k.length >= 4 && q.contains(k) && k.length > bestLen) {
                    bestLen = k.length
                    bestInfix = d
                }
            }
            // bestInfix and bestLen carry across queries, so the first query that finds any infix
            // match decides the result, and later queries are not checked.
            if (bestInfix != null) return bestInfix
        }
        for (q in queries) {
            if (q.length >= 6) {
                devices.firstOrNull { d -> d.keys.any { k -> k.isNotEmpty() && k.contains(q) } }?.let { return it }
            }
        }
        return null
    }
    /**
     * A null or unknown id falls back to the last tier. Calling this with an empty tiers list
     * throws.
     */
    fun tierOf(id: String?): Tier = tierMap[id ?: ""] ?: tiers.last()

    /** 按轨道取单芯片分/档：GAME 取游戏分/档；其余取生产力分，ARM 轨档位优先用 ARM 内档位。 */
    fun scoreOf(c: Cpu, track: Track): Int = when (track) { Track.GAME -> c.gameScore;  Track.ARM -> c.prodScore; else -> c.prodScore }
    /**
     * On the ARM track, armTier is used only for ARM chips with a non-empty armTier. Otherwise
     * prodTier is used.
     */
    fun tierIdOf(c: Cpu, track: Track): String = when (track) { Track.GAME -> c.gameTier; Track.ARM -> if (c.isArm && c.armTier.isNotEmpty()) c.armTier else c.prodTier; else -> c.prodTier }

    /** 按轨道降序排序：GAME 按游戏分全池；ARM 轨仅 ARM 芯片按生产力分；其余全池按生产力分。 */
    fun sortedBy(track: Track): List<Cpu> = when (track) {
        Track.GAME -> cpus.sortedByDescending { it.gameScore }
        Track.ARM -> cpus.filter { it.isArm }.sortedByDescending { it.prodScore }
        else -> cpus.sortedByDescending { it.prodScore }
    }

    /** 同组近邻：ARM 轨按 armGroup、其余按 platformRaw 分组，返回排在前面与后面的各最多 n 颗（前者由近到远）。 */
    fun neighbors(c: Cpu, track: Track, n: Int = 2): Pair<List<Cpu>, List<Cpu>> {
        val sorted = sortedBy(track)
        val peers = sorted.filter { if (track == Track.ARM) it.armGroup == c.armGroup else it.platformRaw == c.platformRaw }
        val i = peers.indexOfFirst { it.id == c.id }
        if (i < 0) return Pair(emptyList(), emptyList())
        val up = if (i > 0) peers.subList(maxOf(0, i - n), i).reversed() else emptyList()
        val down = if (i + 1 < peers.size) peers.subList(i + 1, minOf(peers.size, i + 1 + n)) else emptyList()
        return up to down
    }

    fun cpu(id: String): Cpu? = byId[id]

    /** 处理器关键字搜索：完全匹配 > 前缀 > 包含，名字越短越靠前，同分按多核分降序。 */
    fun search(query: String, limit: Int = 60): List<Cpu> {
        val q = normalize(query)
        if (q.isEmpty()) return emptyList()
        val scored = ArrayList<Triple<Cpu, Int, Int>>()
        cpus.forEachIndexed { i, c ->
            var best = -1
            for (k in c.keys) {
                val s = when { k == q -> 1000; k.startsWith(q) -> 800; k.contains(q) -> 500; else -> -1 }
                if (s > best) best = s
            }
            // The name-length penalty is capped at 40 points, while match levels are 20000 or more
            // points apart, so it only orders entries within one level. For example, an exact
            // match with a 12-character name scores 99988, and any prefix match scores at most
            // 80000.
            if (best >= 0) scored.add(Triple(c, best * 100 - minOf(c.name.length, 40), i))
        }
        // Ties on score are broken by mt. Because the sort is stable, remaining ties keep catalog
        // order.
        return scored.sortedWith(compareByDescending<Triple<Cpu, Int, Int>> { it.second }.thenByDescending { it.first.mt })
            .take(limit).map { it.first }
    }

    /** 显卡搜索：先按分段/厂商过滤；关键字为空时返回过滤后的全部，否则按匹配程度与 idx 降序。 */
    fun searchGpu(query: String, kind: String? = null, vendor: String? = null, limit: Int = 60): List<Gpu> {
        val q = normalize(query)
        var pool = gpus
        if (!kind.isNullOrEmpty()) pool = pool.filter { it.kind == kind }
        if (!vendor.isNullOrEmpty()) pool = pool.filter { gpuVendorOf(it) == vendor }
        // With an empty query the whole filtered pool is returned in catalog order, and limit is
        // not applied.
        if (q.isEmpty()) return pool
        val scored = ArrayList<Pair<Gpu, Int>>()
        for (g in pool) {
            var best = -1
            for (k in g.keys) {
                val s = when { k == q -> 1000; k.startsWith(q) -> 800; k.contains(q) -> 500; else -> -1 }
                if (s > best) best = s
            }
            if (best >= 0) scored.add(g to best)
        }
        // There is no name-length penalty here. Equal match levels are ordered by idx.
        return scored.sortedWith(compareByDescending<Pair<Gpu, Int>> { it.second }.thenByDescending { it.first.idx })
            .take(limit).map { it.first }
    }

    /** 按 GPU_KIND_ORDER 顺序列出实际存在的显卡分段。 */
    fun getGpuKinds(): List<String> = GPU_KIND_ORDER.filter { k -> gpus.any { it.kind == k } }
    /**
     * A brand that gpuVendorOf returns unchanged is never listed here because it is not in
     * GPU_VENDOR_ORDER, even though searchGpu and gpuCount can still filter by it.
     */
    fun getGpuVendors(): List<String> = GPU_VENDOR_ORDER.filter { v -> gpus.any { gpuVendorOf(it) == v } }
    fun gpuCount(kind: String? = null, vendor: String? = null): Int =
        gpus.count { (kind.isNullOrEmpty() || it.kind == kind) && (vendor.isNullOrEmpty() || gpuVendorOf(it) == vendor) }

    /** 按 CPU 游戏档与显卡档的档位差评估搭配，给出判词、匹配分与三条说明。 */
    fun evaluate(cpu: Cpu, gpu: Gpu): Combo {
        val rc = rank(cpu.gameTier)
        val rg = rank(gpu.tier)
        val d = rc - rg
        val score = when {
            d >= 3 -> 62; d == 2 -> 74; d == 1 -> 88; d == 0 -> 98
            d == -1 -> 86; d == -2 -> 72; else -> 58
        }
        val v = when {
            d >= 3 -> Verdict("严重显卡过剩", "#E5484D",
                "显卡被 CPU 死死拖住，大半性能发挥不出来",
                "这颗 CPU 根本喂不饱该显卡，高帧率场景会被 CPU 硬卡。要么把显卡降 2 档以上，要么换 CPU，否则多花的显卡钱基本打水漂。")
            d == 2 -> Verdict("显卡过剩", "#F76808",
                "CPU 是明显短板，显卡性能有浪费",
                "2K 及以下会有明显 CPU 限制，显卡跑不满。追求高帧竞技建议升 CPU；只玩 4K 高画质则影响很小，可以不动。")
            d == 1 -> Verdict("搭配均衡，略偏显卡强", "#F5A524",
                "整体合理，低分辨率下 CPU 稍有压力",
                "1080p 极高帧场景 CPU 会略拖后腿，2K 以上基本无感。这是很常见的健康搭配，可以放心用。")
            d == 0 -> Verdict("完美均衡", "#17B26A",
                "档位一致，双方都能吃满",
                "CPU 与显卡性能档位对齐，各分辨率下都能充分发挥，是性价比最高的组合。")
            d == -1 -> Verdict("搭配均衡，略偏 CPU 强", "#F5A524",
                "整体合理，显卡略先到瓶颈",
                "显卡已经能发挥 CPU 大部分潜力，不算浪费。若想提升画质，优先升级显卡收益最直接。")
            d == -2 -> Verdict("CPU 有富余", "#F76808",
                "显卡是短板，CPU 性能用不满",
                "预算应向显卡倾斜，换更强的显卡对游戏体验提升最明显。CPU 可以继续用很久。")
            else -> Verdict("CPU 严重过剩", "#E5484D",
                "显卡远远跟不上 CPU",
                "除非你有重度生产力需求（渲染/编译），否则这个搭配非常不划算。建议大幅升级显卡。")
        }
        // At 1080p, d of 0 and -1 share the favourable text, while the 2K and 4K bands use
        // different cut-offs.
        val res1080 = when {
            d >= 2 -> "CPU 明显拖累，帧率上不去"
            d == 1 -> "略有 CPU 限制，高帧竞技受影响"
            d <= -2 -> "显卡先瓶颈，CPU 有余量"
            else -> "表现良好，CPU 基本不拖后腿"
        }
        val res2k = when {
            d >= 3 -> "仍有 CPU 限制，但已减轻"
            d >= 1 -> "基本无瓶颈，压力转向显卡"
            d <= -2 -> "显卡瓶颈明显"
            else -> "搭配合理，体验流畅"
        }
        val res4k = when {
            d <= -3 -> "显卡压力极大，几乎全程瓶颈"
            d <= -1 -> "显卡是主要瓶颈，CPU 无关紧要"
            d >= 1 -> "CPU 反而不构成瓶颈，显卡能吃满"
            else -> "基本显卡瓶颈，搭配无碍"
        }
        return Combo(v.name, v.color, score, v.title, v.detail, res1080, res2k, res4k)
    }

    /**
     * Any id other than S to D, including E and unknown ids, ranks 5, the same as the weakest.
     */
    private fun rank(id: String) = when (id) { "S" -> 0; "A" -> 1; "B" -> 2; "C" -> 3; "D" -> 4; else -> 5 }

    private data class Verdict(val name: String, val color: String, val title: String, val detail: String)
}

/** ARM 分级阈值：按从高到低，取第一个不高于分数的档位 */
private val ARM_TIER_RULES: List<Pair<String, Double>> = listOf(
    "S" to 5000.0,
    "A" to 3800.0,
    "B" to 2500.0,
    "C" to 1500.0,
    "D" to 700.0,
    "E" to 0.0,
)

/**
 * Thresholds are checked from high to low. For example, a score of 3000 first meets B (2500). A
 * negative score matches no rule and falls to "E".
 */
private fun armTierOf(score: Int): String = ARM_TIER_RULES.firstOrNull { score >= it.second }?.first ?: "E"

/** GPU 类别显示顺序 */
val GPU_KIND_ORDER: List<String> = listOf("消费级", "专业卡", "计算卡", "矿卡", "核显", "上古")
/** 厂商显示顺序 */
val GPU_VENDOR_ORDER: List<String> = listOf("NVIDIA", "AMD", "Intel", "Apple", "3dfx", "Matrox")

/**
 * The comparison ignores case. An unknown brand comes back with its original casing.
 */
fun gpuVendorOf(g: Gpu): String = when (g.brand.lowercase()) {  // 原始 brand → 规范厂商名，未知时原样返回
    "nvidia" -> "NVIDIA"
    "amd" -> "AMD"
    "intel" -> "Intel"
    "matrox" -> "Matrox"
    "3dfx" -> "3dfx"
    "apple" -> "Apple"
    else -> g.brand
}
