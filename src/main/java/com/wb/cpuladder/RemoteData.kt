/*
 * Keeps a local CPU data pack in step with the server: checkAndSync reads a manifest, downloads a
 * newer pack, verifies and parses it, then writes it into app storage and records its version in
 * shared preferences. fetchMeta and httpGet return null instead of throwing, and each failure that
 * checkAndSync catches returns the stored version, so callers get a version number rather than an
 * exception.
 */
package com.wb.cpuladder

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Check the server for a newer data pack. 失败时静默回退。 */
object RemoteData {

    /** 数据主机（云端接口同源）；JVM 属性 cpuladder.base 可改指向，例如 127.0.0.1 上的替身服务。 */
    val BASE: String get() = System.getProperty("cpuladder.base") ?: "https://data-host.example"
    private val META_URL get() = "$BASE/data/meta.json"
    private const val PACK_FILE = "data_pack.json"
    private const val PREF = "data_pack"
    private const val KEY_VERSION = "version"

    /** 当前激活的数据包版本（本地最新），0=未下载。 */
    fun localVersion(ctx: Context): Int =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_VERSION, 0)

    /**
     * 联网检查 manifest，如果有更新的 pack，下载校验后落盘。
     * 返回最终生效的版本号。失败静默回退到原本地版本。
     */
    fun checkAndSync(ctx: Context): Int {
        val local = localVersion(ctx)
        val meta = try { fetchMeta() } catch (_: Exception) { return local }
        // A version not above the stored one, including the default 0 when the manifest has no
        // version field, means there is nothing to download.
        if (meta == null || meta.version <= local) return local

        // A url starting with http is used as is; otherwise, for example the default pack.json, it
        // is resolved under BASE/data/.
        val url = if (meta.url.startsWith("http")) meta.url else "$BASE/data/${meta.url}"
        val bytes = try { httpGet(url) } catch (_: Exception) { return local } ?: return local
        // An empty hash skips the check; otherwise the manifest's hash must exactly match the
        // lowercase hex produced by sha256.
        if (meta.sha256.isNotEmpty() && sha256(bytes) != meta.sha256) return local

        // 先用 parse 验证是否合法 JSON（会抛异常）
        try {
            val parsed = CpuDb.parse(bytes.toString(Charsets.UTF_8))
            if (parsed.cpus.isEmpty()) throw IllegalArgumentException("空包")
        } catch (_: Exception) { return local }

        // 写到临时文件后再 rename，避免半写
        val target = File(ctx.filesDir, PACK_FILE)
        val tmp = File(ctx.filesDir, "$PACK_FILE.tmp")
        return try {
            tmp.writeBytes(bytes)
            if (target.exists()) target.delete()
            tmp.renameTo(target)
            // The version is stored only after the write and rename steps have run without
            // throwing.
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putInt(KEY_VERSION, meta.version).apply()
            meta.version
        } catch (_: Exception) { tmp.delete(); local }
    }

    class Meta(val version: Int, val sha256: String, val url: String, val updated: String)

    private fun fetchMeta(): Meta? {
        val bytes = httpGet(META_URL) ?: return null
        return try {
            val o = JSONObject(bytes.toString(Charsets.UTF_8))
            Meta(
                o.optInt("version", 0),
                o.optString("sha256"),
                o.optString("url", "pack.json"),
                o.optString("updated"),
            )
        } catch (_: Exception) { null }
    }

    private fun httpGet(urlStr: String): ByteArray? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                // Timeouts are in milliseconds: 8 seconds to connect and 15 seconds per read.
                connectTimeout = 8000; readTimeout = 15000
                // 请求未压缩的原始内容
                setRequestProperty("Accept-Encoding", "identity")
            }
            // Any non-2xx status yields null, which callers handle the same way as a network
            // failure.
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { it.readBytes() }
        } catch (_: Exception) { null } finally { conn?.disconnect() }
    }

    private fun sha256(bytes: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return d.joinToString("") { "%02x".format(it) }
    }
}
