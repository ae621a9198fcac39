package com.wb.cpuladder

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.wb.cpuladder.stubs.CloudStub
import org.json.JSONObject
import org.junit.rules.ExternalResource
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/** One cloud stand-in on 127.0.0.1 for the whole run; the app is pointed at it before any activity starts. */
object TestEnv {
    /**
     * lazy starts the server only on first access and sets cpuladder.base once. Every later access
     * returns that same running server.
     */
    val stub: CloudStub by lazy { CloudStub().start().also { System.setProperty("cpuladder.base", it.base) } }
    private val seq = AtomicInteger()

    /** A user name no other test has used. */
    fun newUser(prefix: String) = "$prefix${seq.incrementAndGet()}_${System.nanoTime() % 100000}"

    /** Calls the stand-in's API directly, as another player would; returns the JSON text. */
    fun api(method: String, path: String, body: String? = null, token: String? = null): String {
        val c = URL(stub.base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        // A status of 300 or above is read from errorStream, so an error body comes back as text
        // instead of throwing.
        return (if (c.responseCode < 300) c.inputStream else c.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** Registers a player on the stand-in and returns the token. */
    fun register(user: String, pwd: String = "pw"): String =
        JSONObject(api("POST", "/api/register", JSONObject().put("user", user).put("pwd", pwd).toString())).getString("token")
}

/** Rule (order 0, before the compose rule) that starts the stand-in and resets its data pack. */
class StubRule : ExternalResource() {
    val stub get() = TestEnv.stub
    override fun before() { stub.pack = null; stub.packVersion = 0; System.setProperty("cpuladder.base", stub.base) }
}

/** Waits for work off the main thread (cloud calls) to show [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Runs the current test method's own setup (by name) before the activity starts. */
class SetupRule(private val setups: Map<String, () -> Unit>) : ExternalResource() {
    private var setup: (() -> Unit)? = null
    /**
     * JUnit calls apply as it wraps each test, so the setup is looked up by the current method
     * name before before() runs it.
     */
    override fun apply(base: org.junit.runners.model.Statement, description: org.junit.runner.Description): org.junit.runners.model.Statement {
        setup = setups[description.methodName]
        return super.apply(base, description)
    }
    override fun before() { setup?.invoke() }
}
