// Stand-in for the app's cloud and data host, which can't be had here: a small in-memory HTTP
// server on 127.0.0.1 (the JDK's own), serving exactly the calls that Cloud and RemoteData make.
// Accounts with passwords and tokens, one rig per user, public and shared rigs, invite codes,
// devices per user, one pet per user with a version that grows on each save, the pet ranking, and
// the data pack (/data/meta.json with the pack's sha256, /data/pack.json). Nothing is persisted.
package com.wb.cpuladder.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID

class CloudStub {
    private class Account(val pwd: String, val invite: String) {
        var rig: JSONObject? = null
        val shared = ArrayList<JSONObject>()
        val devices = LinkedHashMap<String, JSONObject>()
        var pet: JSONObject? = null
        var petVer = 0L
    }

    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private var server: HttpServer? = null

    /** The data pack served at /data/pack.json and its version; no pack means no meta.json. */
    @Volatile var pack: ByteArray? = null
    @Volatile var packVersion = 0

    val port: Int get() = server!!.address.port
    val base: String get() = "http://127.0.0.1:$port"

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    fun start(port: Int = 0): CloudStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return this
    }

    fun stop() { server?.stop(0) }

    @Synchronized private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (path == "/data/meta.json" || path == "/data/pack.json") return data(ex, path)
        val r = try { api(ex.requestMethod, path, query(ex), body, ex.requestHeaders.getFirst("Authorization")) }
        catch (e: Exception) { 400 to JSONObject().put("error", "请求格式错误") }
        send(ex, r.first, r.second.toString().toByteArray())
    }

    private fun data(ex: HttpExchange, path: String) {
        val p = pack ?: return send(ex, 404, ByteArray(0))
        if (path.endsWith("pack.json")) return send(ex, 200, p)
        val sha = MessageDigest.getInstance("SHA-256").digest(p).joinToString("") { "%02x".format(it) }
        send(ex, 200, JSONObject().put("version", packVersion).put("sha256", sha).put("url", "pack.json").toString().toByteArray())
    }

    private fun err(code: Int, msg: String) = code to JSONObject().put("error", msg)
    private fun ok(o: Any = JSONObject()) = 200 to o

    private fun api(method: String, path: String, q: Map<String, String>, body: String, auth: String?): Pair<Int, Any> {
        if (path == "/api/register" || path == "/api/login") {
            val o = JSONObject(body)
            val u = o.optString("user").trim(); val pwd = o.optString("pwd")
            if (u.isEmpty() || pwd.isEmpty()) return err(400, "用户名和密码不能为空")
            if (path == "/api/register") {
                if (u in accounts) return err(409, "用户名已被注册")
                accounts[u] = Account(pwd, UUID.randomUUID().toString().take(6).uppercase())
            } else {
                val a = accounts[u] ?: return err(404, "用户不存在")
                if (a.pwd != pwd) return err(401, "密码错误")
            }
            val t = UUID.randomUUID().toString()
            tokens[t] = u
            return ok(JSONObject().put("token", t).put("user", u))
        }
        val user = tokens[auth?.removePrefix("Bearer ") ?: ""] ?: return err(401, "请先登录")
        val me = accounts.getValue(user)
        return when ("$method $path") {
            "GET /api/me" -> ok(JSONObject().put("user", user).put("invite", me.invite))
            "GET /api/rig" -> ok(JSONObject().put("rig", me.rig ?: JSONObject.NULL))
            "PUT /api/rig" -> {
                val rig = JSONObject(body).put("id", "rig-$user").put("owner", user)
                me.rig = rig
                ok(JSONObject().put("rig", rig))
            }
            "GET /api/square" -> ok(JSONObject()
                .put("public", JSONArray(accounts.filterKeys { it != user }.values.mapNotNull { it.rig }.filter { it.optBoolean("isPublic") }))
                .put("shared", JSONArray(me.shared)))
            "GET /api/invite" -> {
                val code = q["code"].orEmpty().uppercase()
                val who = accounts.entries.firstOrNull { it.value.invite == code }?.key ?: return err(404, "邀请码不存在")
                if (who == user) err(400, "不能发给自己") else ok(JSONObject().put("user", who))
            }
            "POST /api/share" -> {
                val o = JSONObject(body)
                val to = accounts[o.optString("to")] ?: return err(404, "用户不存在")
                val rig = me.rig ?: return err(400, "先保存自己的配置")
                to.shared.add(JSONObject().put("from", user).put("message", o.optString("message")).put("rig", rig))
                ok()
            }
            "POST /api/devices" -> {
                val a = JSONArray(body)
                for (i in 0 until a.length()) a.getJSONObject(i).let { me.devices[it.getString("key")] = it }
                ok()
            }
            "GET /api/devices" -> ok(JSONArray(me.devices.values))
            "GET /api/pet" -> ok(JSONObject().put("pet", me.pet ?: JSONObject.NULL).put("ver", me.petVer))
            "PUT /api/pet" -> {
                me.pet = JSONObject(body); me.petVer++
                ok(JSONObject().put("ver", me.petVer))
            }
            "DELETE /api/pet" -> { me.pet = null; ok() }
            "GET /api/pets" -> ok(JSONArray(accounts.filter { it.key != user && it.value.pet != null }
                .map { JSONObject().put("user", it.key).put("pet", it.value.pet) }))
            else -> err(404, "没有这个接口")
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    companion object {
        /** Run alone: CloudStub [port] [pack.json] [packVersion]. */
        @JvmStatic fun main(args: Array<String>) {
            val s = CloudStub()
            args.getOrNull(1)?.let { s.pack = File(it).readBytes(); s.packVersion = args.getOrNull(2)?.toInt() ?: 1 }
            s.start(args.getOrNull(0)?.toInt() ?: 8080)
            println("cloud stand-in on ${s.base}")
        }
    }
}
