/*
 * Resolves device codes or model numbers to a brand and market name taken from a tab-separated
 * asset. lookup calls ensure, which reads the file once under a lock into a shared map, then tries
 * each normalized candidate in order.
 */
package com.wb.cpuladder

import android.content.Context

// 设备别名表（device_aliases.tsv）：归一化代号/型号号 → 品牌 + 市场名。
// 首次查询时懒加载进内存 HashMap，之后按候选代号直接查找。
object DeviceAlias {

    data class Hit(val brand: String, val market: String)

    /**
     * Volatile so the unlocked first check in ensure sees the published map.
     */
    @Volatile private var table: Map<String, Hit>? = null

    // 归一化：转小写，只留字母数字与 CJK 字符，保证 key 可比对。
    fun norm(s: String): String {
        val sb = StringBuilder()
        for (c in s.lowercase()) if (c.isLetterOrDigit() || c.code in 0x4E00..0x9FFF) sb.append(c)
        return sb.toString()
    }

    private fun ensure(ctx: Context): Map<String, Hit> {
        table?.let { return it }
        synchronized(this) {
            table?.let { return it }
            val m = HashMap<String, Hit>(40960)
            try {
                ctx.assets.open("device_aliases.tsv").bufferedReader().forEachLine { line ->
                    // 列：key \t brand \t market（首两个 TAB 分列；防御性处理短行）
                    val t1 = line.indexOf('\t'); if (t1 <= 0) return@forEachLine
                    val t2 = line.indexOf('\t', t1 + 1); if (t2 <= 0) return@forEachLine
                    val key = line.substring(0, t1)
                    val brand = line.substring(t1 + 1, t2)
                    val market = line.substring(t2 + 1)
                    // A duplicate key keeps its first row; rows with an empty market are dropped,
                    // but an empty brand is kept.
                    if (key.isNotEmpty() && market.isNotEmpty() && key !in m) m[key] = Hit(brand, market)
                }
            } catch (e: Throwable) {
                // 资产缺失/读取失败：保留已加载部分（或空表）。
            }
            // Set even after a read failure, so the partial or empty table stays and the asset is
            // never reopened.
            table = m
            return m
        }
    }

    // 按候选代号/型号号查找（任一命中即返回；归一化后长度过短的忽略，防误命中）。
    fun lookup(ctx: Context, vararg codes: String): Hit? {
        val t = ensure(ctx)
        for (c in codes) {
            val k = norm(c)
            if (k.length < 4) continue
            t[k]?.let { return it }
        }
        return null
    }
}
