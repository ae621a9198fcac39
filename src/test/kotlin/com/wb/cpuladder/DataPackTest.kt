/*
 * Tests the remote data-pack update and a few cloud and verdict helpers on the JVM under the
 * AndroidJUnit4 runner. Some tests need a host other than env.stub's. For those, withHost starts a
 * JDK HttpServer on the loopback address and points the cpuladder.base system property at it.
 * Afterwards it sets the property back to the stub base, so later calls and tests reach the usual
 * host again. Test packs are built from the bundled cpu_tiers.json asset, so they keep its shape,
 * and the meta advertises their SHA-256 in lower-case hex.
 */
package com.wb.cpuladder

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.wb.cpuladder.TestData.cpu
import com.wb.cpuladder.TestData.db
import com.wb.cpuladder.TestData.gpu
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

/** The data-pack update at start, then RemoteData's refusals, callRequest's error path, rig verdicts and the kept session. */
@RunWith(AndroidJUnit4::class)
class DataPackTest {
    /**
     * Order 0 makes env the outer rule, so its setup runs before the compose rule and its teardown
     * after it, in every test.
     */
    @get:Rule(order = 0) val env = StubRule()
    /**
     * An empty compose rule launches no activity, so the first test can set env.stub's pack and
     * version before starting MainActivity itself through ActivityScenario.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** The bundled data with one more chip, as a newer pack. */
    private fun newerPack(cpus: Boolean = true): ByteArray {
        // Reads the bundled asset as UTF-8 JSON, so the test pack has exactly the fields the app
        // already parses.
        val root = JSONObject(ctx.assets.open("cpu_tiers.json").readBytes().toString(Charsets.UTF_8))
        val list = root.getJSONArray("cpus")
        // The extra chip is a copy of the first CPU with its id, name, production score and keys
        // replaced. With cpus false the list is emptied instead, which gives a pack the later test
        // expects to be refused.
        if (cpus) list.put(JSONObject(list.getJSONObject(0).toString()).put("id", "Test Chip 9000").put("name", "Test Chip 9000")
            .put("prodScore", 99999).put("keys", org.json.JSONArray().put("testchip9000")))
        else root.put("cpus", org.json.JSONArray())
        // The new meta version string is what the ladder header shows once the pack is applied, as
        // the first test checks.
        root.getJSONObject("meta").put("version", "2027.01")
        return root.toString().toByteArray()
    }

    /**
     * Lower-case hex of the SHA-256 digest, two digits per byte; for example, a byte 0x0a becomes
     * "0a".
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** A data host serving the given meta and pack on 127.0.0.1, for the cases the stand-in serves honestly. */
    private fun <T> withHost(version: Int, pack: ByteArray, shaOf: String = sha(pack), block: () -> T): T {
        // Port 0 lets the OS pick a free port, which is read back from s.address.port when the
        // base property is set.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path under /data/ is served. A path ending in meta.json gets the meta object,
        // whose url names pack.json; any other path gets the raw pack bytes.
        s.createContext("/data/") { ex ->
            val body = if (ex.requestURI.path.endsWith("meta.json"))
                JSONObject().put("version", version).put("sha256", shaOf).put("url", "pack.json").toString().toByteArray() else pack
            // The Content-Length header is sent before the body is written, and the use block
            // closes the stream, which ends the exchange.
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        s.start()
        System.setProperty("cpuladder.base", "http://127.0.0.1:${s.address.port}")
        // The finally block stops the server and restores the base even when block throws, so a
        // failed assertion does not leave later requests aimed at a closed port.
        try { return block() } finally { s.stop(0); System.setProperty("cpuladder.base", TestEnv.stub.base) }
    }

    @Test fun aNewerPackIsAppliedAtStartAndItsChipShowsInTheLadder() {
        // The stub serves the newer pack with version 3, and the test later expects 3 as the local
        // version.
        env.stub.pack = newerPack(); env.stub.packVersion = 3
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits rather than asserting at once, because the extra chip shows only after the
            // pack has been fetched and applied.
            rule.waitForText("Test Chip 9000")
            rule.onNodeWithText("数据 2027.01 · 2026-12-01 更新").assertExists()
            assertEquals(3, RemoteData.localVersion(ctx))
        }
    }

    @Test fun remoteDataRefusesBadPacksAndKeepsTheCurrentData() {
        val pack = newerPack()
        val file = File(ctx.filesDir, "data_pack.json")
        assertEquals(0, withHost(2, pack, shaOf = "0".repeat(64)) { RemoteData.checkAndSync(ctx) })     // sha256 mismatch
        assertEquals(0, withHost(2, newerPack(cpus = false)) { RemoteData.checkAndSync(ctx) })          // no cpus
        assertEquals(0, withHost(0, pack) { RemoteData.checkAndSync(ctx) })                             // not newer
        // None of the three refused packs left a data_pack.json file behind, so the current data
        // stays as it was.
        assertFalse(file.exists())
        // Usually nothing listens on loopback port 1, so the connection fails; checkAndSync still
        // returns 0 rather than throwing.
        System.setProperty("cpuladder.base", "http://127.0.0.1:1")                                      // server down
        assertEquals(0, RemoteData.checkAndSync(ctx))
        System.setProperty("cpuladder.base", env.stub.base)
        // A newer version with a matching hash and a non-empty CPU list is accepted, and
        // checkAndSync returns that version.
        assertEquals(2, withHost(2, pack) { RemoteData.checkAndSync(ctx) })
        assertEquals(2, withHost(2, pack) { RemoteData.checkAndSync(ctx) })                             // same version again
        // After the sync, CpuDb.load finds the pack's extra chip.
        assertTrue(CpuDb.load(ctx).hasChipNamed("Test Chip 9000"))
    }

    @Test fun callRequestReportsErrorsAsCodes() {
        // Signed out, callRequest does not throw. It returns code 401 with a JSON body whose error
        // field asks the user to sign in first.
        Cloud.init(ctx)                                                                                   // signed out
        val refused = callRequest("/api/rig", "GET", emptyMap(), null)
        assertEquals(401, refused.code)
        assertEquals("请先登录", JSONObject(refused.text).getString("error"))
        System.setProperty("cpuladder.base", "http://127.0.0.1:1")
        // A failed connection comes back as code -1 instead of an exception.
        assertEquals(-1, callRequest("/api/rig", "GET", emptyMap(), null).code)
        System.setProperty("cpuladder.base", env.stub.base)
    }

    @Test fun theSessionIsKeptAcrossARestart() {
        Cloud.init(ctx)
        val user = TestEnv.newUser("kim")
        assertTrue(runBlocking { Cloud.register(user, "pw") }.isSuccess)
        // A wrong password gives a failed Result carrying the server's message. As the checks
        // below show, it does not drop the session created by register.
        assertEquals("密码错误", runBlocking { Cloud.login(user, "no") }.exceptionOrNull()?.message)
        Cloud.init(ctx)                                                                                   // as at the next start
        assertTrue(Cloud.isSignedIn())
        assertEquals(user, Cloud.user)
        // myInvite succeeding shows that the stored session works after init, not only that the
        // user name was kept.
        assertTrue(runBlocking { Cloud.myInvite() }.isSuccess)
    }

    @Test fun verdictOfRigWithAndWithoutAGpuAndForAPhoneChip() {
        val desk = cpu("Desk", prod = 9000, prodTier = "B", gameTier = "B", year = 2022)
        val phone = cpu("Phone", prod = 7000, raw = "arm", group = "mobile", armTier = "S", armRank = 1)
        val d = db(listOf(desk, phone))
        val g = gpu("RTX 4060", tier = "B")
        // With a GPU, the desktop verdict names the combined rating and the 1080p outcome, and its
        // last advice line is the pairing suggestion.
        verdictOfRig(d, desk, g, "主机").let {
            assertEquals("desktop", it.category)
            assertTrue(it.detail, "组合评级「完美均衡」" in it.detail && "1080p：" in it.detail)
            assertTrue(it.advice.last().startsWith("搭配建议："))
        }
        verdictOfRig(d, desk, null, "主机").let {
            assertTrue("未选显卡，以下结论仅按 CPU 判断。" in it.detail)
            // Without a GPU, the detail says the verdict rests on the CPU alone; Desk ranks 1 of
            // the 2 chips in d.
            assertEquals(1 to 2, it.rankAll to it.totalAll)
        }
        verdictOfRig(d, phone, g, "手机").let {
            // A mobile-group chip gets category mobile and its ARM tier S. Its detail never
            // mentions a graphics card, even though g is passed.
            assertEquals("mobile" to "S", it.category to it.tierId)
            assertFalse("显卡" in it.detail)
            // rankArm counts only chips in the ARM ranking, so Phone is 1 of 1 there.
            assertEquals(1 to 1, it.rankArm to it.totalArm)
        }
    }
}
