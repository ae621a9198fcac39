/*
 * Keeps one pet as a JSON string in private shared preferences, next to the formula version it was
 * saved under and the cloud sync version. Loading reads the raw JSON, and when the stored formula
 * version is below FORMULA_VER it recomputes attack, defence and speed and saves the result, which
 * stamps the current version. The same JSON format serves local and cloud copies, and training
 * times are 19-character UTC strings.
 */
package com.wb.cpuladder

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** 宠物本地存档。JSON → prefs（cloud_ver=0 表示未同步）。 */
object PetStore {
    private const val PREF = "pet_store"
    private const val KEY = "pet"
    private const val KEY_VER = "formula_ver"
    private const val KEY_CLOUD_VER = "cloud_ver"
    /** 配方版本。存档版本落后时按当前配方重算。 */
    const val FORMULA_VER = 4

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** 读取存档；若配方版本落后自动按当前配方重算，重算失败则返回原存档。 */
    fun load(ctx: Context, db: CpuDb): Pet? {
        val raw = loadRaw(ctx) ?: return null
        // A missing version counts as 1, so saves made before this key existed are always
        // migrated.
        val ver = prefs(ctx).getInt(KEY_VER, 1)
        if (ver >= FORMULA_VER) return raw
        // If the chip cannot be found, the old pet is returned unsaved, which leaves the old
        // version stored so the next load tries again.
        val m = migrate(raw, db) ?: return raw
        save(ctx, m)
        return m
    }

    /** 按当前配方重算攻防速：出生基准 + 等级*增益 + 超出旧配方的部分；其余字段保留。 */
    private fun migrate(p: Pet, db: CpuDb): Pet? {
        // Keeps only what the pet earned beyond its legacy baseline and level gains, then rebuilds
        // on the new birth base; for example, with legacy atk base 50, stored atk 80, level 3 and
        // atk gain 5: dA = 30, lg = 2, a = 30 - 10 = 20, and a new base of 60 gives 60 + 10 + 20 =
        // 90.
        val chip = db.byId[p.chipKey] ?: findByName(db, p.chipName) ?: return null
        val leg = Pets.legacyBaseline(chip)
        val dA = (p.atk - leg.first).coerceAtLeast(0)
        val dD = (p.def - leg.second).coerceAtLeast(0)
        val dS = (p.spd - leg.third).coerceAtLeast(0)
        val gain = Pets.levelGainPublic(p.species)
        val lg = (p.level - 1).coerceAtLeast(0)
        val a = (dA - gain.first * lg).coerceAtLeast(0)
        val d = (dD - gain.second * lg).coerceAtLeast(0)
        val s = (dS - gain.third * lg).coerceAtLeast(0)
        val nb = Pets.bornBase(chip, p.species)
        return p.copy(
            atk = nb.first + gain.first * lg + a,
            def = nb.second + gain.second * lg + d,
            spd = nb.third + gain.third * lg + s,
        )
    }

    /** 不迁移的原始读取。 */
    fun loadRaw(ctx: Context): Pet? {
        val s = prefs(ctx).getString(KEY, null) ?: return null
        return fromJson(s)
    }

    /** 存档 JSON（本地与云端同格式）→ Pet。 */
    fun fromJson(s: String): Pet? {
        // Any parse failure yields null; absent text fields take placeholders, an unknown species
        // name falls back to FOX, level defaults to 1 and other numbers default to 0.
        return try {
            val j = JSONObject(s)
            Pet(
                name = j.optString("name").ifEmpty { "小家伙" },
                species = runCatching { PetSpecies.valueOf(j.optString("species")) }.getOrDefault(PetSpecies.FOX),
                variant = PetVariant(
                    j.optString("variantName").ifEmpty { "普通" },
                    j.optString("variantEmoji").ifEmpty { "❓" },
                    j.optString("variantColor").ifEmpty { "#98A2B3" },
                ),
                chipKey = j.optString("chipKey"),
                chipName = j.optString("chipName").ifEmpty { "未知芯片" },
                chipYear = j.optInt("chipYear"),
                atk = j.optInt("atk"), def = j.optInt("def"), spd = j.optInt("spd"),
                level = j.optInt("level", 1), exp = j.optInt("exp"),
                wins = j.optInt("wins"), losses = j.optInt("losses"),
                ownerName = j.optString("ownerName"), lastTrainAt = j.optString("lastTrainAt"),
                boxes = j.optInt("boxes"), itemsGot = j.optInt("itemsGot"),
                redItems = j.optInt("redItems"), pkDay = j.optString("pkDay"),
                pkCount = j.optInt("pkCount"), pkFoes = j.optString("pkFoes"),
                createdAt = j.optLong("createdAt"),
            )
        } catch (_: Exception) {
            null
        }
    }

    fun save(ctx: Context, p: Pet) {
        val j = toJson(p)
        // Writing FORMULA_VER here marks the stored pet as already on the current formula; apply
        // writes asynchronously.
        prefs(ctx).edit().putString(KEY, j.toString()).putInt(KEY_VER, FORMULA_VER).apply()
    }

    fun toJson(p: Pet): JSONObject = JSONObject()
            .put("name", p.name).put("species", p.species.name)
            .put("variantName", p.variant.name)
            .put("variantEmoji", p.variant.emoji).put("variantColor", p.variant.colorHex)
            .put("chipKey", p.chipKey).put("chipName", p.chipName).put("chipYear", p.chipYear)
            .put("atk", p.atk).put("def", p.def).put("spd", p.spd)
            .put("level", p.level).put("exp", p.exp).put("wins", p.wins).put("losses", p.losses)
            .put("ownerName", p.ownerName).put("lastTrainAt", p.lastTrainAt)
            .put("boxes", p.boxes).put("itemsGot", p.itemsGot).put("redItems", p.redItems)
            .put("pkDay", p.pkDay).put("pkCount", p.pkCount).put("pkFoes", p.pkFoes)
            .put("createdAt", p.createdAt)

    /**
     * Removes the pet and its cloud version, so isSynced turns false; the formula version key
     * stays.
     */
    fun clear(ctx: Context) = prefs(ctx).edit().remove(KEY).remove(KEY_CLOUD_VER).apply()

    fun cloudVer(ctx: Context): Long = prefs(ctx).getLong(KEY_CLOUD_VER, 0L)

    /** 记录云端存档版本。 */
    fun markCloudVer(ctx: Context, v: Long) = prefs(ctx).edit().putLong(KEY_CLOUD_VER, v).apply()

    /**
     * A cloud version of 0, the default when none was recorded, means not synced.
     */
    fun isSynced(ctx: Context): Boolean = cloudVer(ctx) > 0L

    /** 距 lastTrainAt 已过多少分钟；无记录或无法解析时为 Int.MAX_VALUE。 */
    fun minutesSinceTrain(p: Pet): Int {
        val s = p.lastTrainAt
        if (s.isBlank()) return Int.MAX_VALUE
        return try {
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            // take(19) keeps just yyyy-MM-ddTHH:mm:ss, dropping any fraction or zone suffix, and
            // the text is read as UTC; a time in the future clamps to 0 minutes.
            val t = f.parse(s.take(19))?.time ?: return Int.MAX_VALUE
            ((System.currentTimeMillis() - t) / 60_000).toInt().coerceAtLeast(0)
        } catch (_: Exception) {
            Int.MAX_VALUE
        }
    }

    /**
     * Produces the same UTC pattern that minutesSinceTrain parses.
     */
    fun nowStamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
}
