/*
 * Sends one HTTP request on a connection from Cloud.conn, with extra headers and an optional UTF-8
 * body, and returns the status and response text.
 */
package com.wb.cpuladder

import java.io.BufferedReader
import java.io.InputStreamReader

// ── 公共请求（头部+请求体） ──────────────────────────────────────────

fun callRequest(
    path: String,
    method: String,
    extra: Map<String, String>,
    body: String?,
): Cloud.Resp {
    val conn = Cloud.conn(path, method)
    for ((k, v) in extra) conn.setRequestProperty(k, v)
    try {
        if (body != null) {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        // Non-2xx codes read the error stream, and a failed stream read gives empty text.
        val stream = try { if (code in 200..299) conn.inputStream else conn.errorStream } catch (_: Exception) { null }
        val text = stream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).use { r -> r.readText() } } ?: ""
        return Cloud.Resp(code, text)
    } catch (e: Exception) {
        // Any exception becomes code -1 with its message or a fallback text, and finally still
        // disconnects.
        return Cloud.Resp(-1, e.message ?: "网络连接失败")
    } finally {
        conn.disconnect()
    }
}
