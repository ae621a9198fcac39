/*
 * Wraps the app's HTTP JSON API for accounts, the saved rig, the square, invites, shares, device
 * records and pet saves. Session state is the token and user held here: init reads them from the
 * "cloud" SharedPreferences and must run before a stored session counts, and signIn replaces and
 * persists both. Every request goes through call, which runs callRequest on Dispatchers.IO and
 * maps the status to a Result. The public functions then parse the body with org.json, and rigJson
 * and rigOf convert MyRig to and from JSON.
 */
package com.wb.cpuladder

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** 云端客户端：账号、我的硬件、硬件广场、设备书、桌宠存档。与数据包同一主机（[RemoteData.BASE]）。 */
object Cloud {

    /**
     * call treats a negative code as a failure that happened before any HTTP status, using text as
     * the error message.
     */
    class Resp(val code: Int, val text: String)

    /** 云端保存的一台机器配置。 */
    data class MyRig(
        val id: String,
        val title: String,
        val cpuKey: String,
        val cpuName: String,
        val gpuKey: String?,
        val gpuName: String?,
        val builtYear: Int,
        val isPublic: Boolean,
        val isAuto: Boolean,
        val grade: String,
        val prodScore: Int,
        val gameScore: Int,
        val note: String,
        val owner: String = "",
    )

    /** 好友通过邀请码发来的配置。 */
    data class SharedRig(val from: String, val message: String, val rig: MyRig)

    data class Square(val public: List<MyRig>, val shared: List<SharedRig>)

    /**
     * Null until init runs; signIn still updates memory in that case, but the prefs?. chain skips
     * writing.
     */
    private var prefs: SharedPreferences? = null
    /**
     * An empty token means signed out: isSignedIn checks it, and conn then sends no Authorization
     * header.
     */
    private var token = ""
    var user = ""
        private set

    /** 启动时读回上次的登录态。 */
    fun init(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences("cloud", Context.MODE_PRIVATE)
        prefs = p
        // Missing keys read as empty strings, which leaves the session signed out.
        token = p.getString("token", "") ?: ""
        user = p.getString("user", "") ?: ""
    }

    fun isSignedIn(): Boolean = token.isNotEmpty()

    /**
     * The URL is RemoteData.BASE + path, so path may carry a query string. Only POST and PUT set
     * doOutput for a request body. The timeouts are 8 s to connect and 15 s to read, and the
     * bearer header is added only while a token is held.
     */
    fun conn(path: String, method: String): HttpURLConnection =
        (URL(RemoteData.BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000; readTimeout = 15000
            doOutput = method == "POST" || method == "PUT"
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
        }

    /** 走 callRequest 的 JSON 请求，在 IO 线程执行；非 2xx 时以服务端的 error 文案失败。 */
    private suspend fun call(path: String, method: String, body: String? = null): Result<String> =
        withContext(Dispatchers.IO) {
            val r = callRequest(path, method, emptyMap(), body)
            // A 2xx status returns the body, and a negative code fails with r.text. Any other
            // status fails with the JSON "error" field, or with a fallback naming the status when
            // the body isn't JSON or the field is empty. For example, 401 with {"error":"x"} fails
            // with "x", and 502 with an HTML body fails with the fallback containing 502.
            when {
                r.code in 200..299 -> Result.success(r.text)
                r.code < 0 -> Result.failure(Exception(r.text))
                else -> Result.failure(Exception(
                    runCatching { JSONObject(r.text).optString("error") }.getOrNull()?.ifEmpty { null }
                        ?: "请求失败（${r.code}）"))
            }
        }

    private suspend fun signIn(path: String, u: String, pwd: String): Result<Unit> =
        call(path, "POST", JSONObject().put("user", u).put("pwd", pwd).toString()).map {
            // Token and user change, and are written to prefs, only after the request succeeded.
            token = JSONObject(it).getString("token"); user = u
            prefs?.edit()?.putString("token", token)?.putString("user", user)?.apply()
        }

    suspend fun register(u: String, pwd: String): Result<Unit> = signIn("/api/register", u, pwd)
    suspend fun login(u: String, pwd: String): Result<Unit> = signIn("/api/login", u, pwd)

    /** 自己的邀请码，好友凭它给我发配置。 */
    suspend fun myInvite(): Result<String> = call("/api/me", "GET").map { JSONObject(it).getString("invite") }

    /**
     * A missing or null "rig" field maps to null, meaning nothing has been saved yet.
     */
    suspend fun myRig(): Result<MyRig?> = call("/api/rig", "GET").map { JSONObject(it).optJSONObject("rig")?.let(::rigOf) }
    suspend fun saveRig(rig: MyRig): Result<MyRig> = call("/api/rig", "PUT", rigJson(rig).toString()).map { rigOf(JSONObject(it).getJSONObject("rig")) }

    /**
     * Both arrays must be present for getJSONArray. Shared entries read "from" and "message" with
     * opt defaults and parse the nested rig with rigOf.
     */
    suspend fun square(): Result<Square> = call("/api/square", "GET").map {
        val o = JSONObject(it)
        val pub = o.getJSONArray("public")
        val sh = o.getJSONArray("shared")
        Square(
            (0 until pub.length()).map { i -> rigOf(pub.getJSONObject(i)) },
            (0 until sh.length()).map { i ->
                val s = sh.getJSONObject(i)
                SharedRig(s.optString("from"), s.optString("message"), rigOf(s.getJSONObject("rig")))
            },
        )
    }

    /** 邀请码 → 对方用户名。 */
    suspend fun resolveInvite(code: String): Result<String> =
        call("/api/invite?code=" + java.net.URLEncoder.encode(code.trim(), "UTF-8"), "GET").map { JSONObject(it).getString("user") }

    /**
     * A null rigId is sent as an empty string.
     */
    suspend fun shareTo(target: String, message: String, rigId: String?): Result<Unit> =
        call("/api/share", "POST", JSONObject().put("to", target).put("message", message).put("rigId", rigId ?: "").toString()).map { }

    suspend fun registerDevice(d: Devices.DeviceRec): Result<Unit> =
        call("/api/devices", "POST", Devices.toJson(listOf(d))).map { }
    suspend fun myDevices(): Result<List<Devices.DeviceRec>> = call("/api/devices", "GET").map { Devices.fromJson(it) }

    /** 上传桌宠，返回云端新版本号。 */
    suspend fun savePet(p: Pet): Result<Long> = call("/api/pet", "PUT", PetStore.toJson(p).toString()).map { JSONObject(it).getLong("ver") }
    /** 云端桌宠与其版本号（没有存档时为 null 与 0）。 */
    suspend fun myPetWithVer(): Result<Pair<Pet?, Long>> = call("/api/pet", "GET").map {
        val o = JSONObject(it)
        // optLong gives 0 when "ver" is missing, which together with a null pet is the no-save
        // case.
        Pair(o.optJSONObject("pet")?.let { p -> PetStore.fromJson(p.toString()) }, o.optLong("ver"))
    }
    suspend fun deletePet(): Result<Unit> = call("/api/pet", "DELETE").map { }

    /** 其他玩家的桌宠（PK 对手），ownerName 为其用户名。 */
    suspend fun petRank(): Result<List<Pet>> = call("/api/pets", "GET").map {
        val a = JSONArray(it)
        (0 until a.length()).mapNotNull { i ->
            val o = a.getJSONObject(i)
            // mapNotNull drops entries that PetStore.fromJson returns null for, and each kept pet
            // takes the row's "user" as ownerName.
            PetStore.fromJson(o.getJSONObject("pet").toString())?.copy(ownerName = o.getString("user"))
        }
    }

    /**
     * Null GPU fields go out as empty strings and rigOf maps empty back to null, so a rig without
     * a GPU round-trips. owner is not sent.
     */
    private fun rigJson(r: MyRig): JSONObject = JSONObject()
        .put("id", r.id).put("title", r.title).put("cpuKey", r.cpuKey).put("cpuName", r.cpuName)
        .put("gpuKey", r.gpuKey ?: "").put("gpuName", r.gpuName ?: "").put("builtYear", r.builtYear)
        .put("isPublic", r.isPublic).put("isAuto", r.isAuto).put("grade", r.grade)
        .put("prodScore", r.prodScore).put("gameScore", r.gameScore).put("note", r.note)

    /**
     * opt getters turn missing fields into empty, 0 or false instead of throwing, and owner
     * defaults to empty.
     */
    private fun rigOf(o: JSONObject) = MyRig(
        o.optString("id"), o.optString("title"), o.optString("cpuKey"), o.optString("cpuName"),
        o.optString("gpuKey").ifEmpty { null }, o.optString("gpuName").ifEmpty { null }, o.optInt("builtYear"),
        o.optBoolean("isPublic"), o.optBoolean("isAuto"), o.optString("grade"),
        o.optInt("prodScore"), o.optInt("gameScore"), o.optString("note"), o.optString("owner"),
    )
}
