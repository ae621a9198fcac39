/*
 * Drives the account screen end to end through MainActivity. It covers sign-in and registration
 * errors, saving a manually entered rig, and the hardware square with sending by invite code.
 * Tests seed other users, rigs and shares directly over the API, then sign in through the UI.
 * Assertions wait for visible texts.
 */
package com.wb.cpuladder

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.wb.cpuladder.TestEnv.api
import com.wb.cpuladder.TestEnv.newUser
import com.wb.cpuladder.TestEnv.register
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The account screen through MainActivity against the cloud stand-in. */
@RunWith(AndroidJUnit4::class)
class CloudTest {
    @get:Rule(order = 0) val env = StubRule()
    /**
     * Order 1 makes the activity launch after StubRule has run, because onCreate initialises the
     * cloud client straight away.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun text(s: String) = rule.onNodeWithText(s)
    /**
     * A text field is found by its placeholder plus a set-text action, which tells it apart from a
     * label with the same text.
     */
    private fun field(placeholder: String) = rule.onNode(hasSetTextAction() and hasText(placeholder))

    private fun signIn(user: String, pwd: String, register: Boolean = false) {
        text("登录 / 注册").performClick()
        // Registration first switches to the register tab; the submit button's label differs
        // between the two modes.
        if (register) text("注册").performClick()
        field("用户名").performTextInput(user)
        field("密码").performTextInput(pwd)
        text(if (register) "注册并登录" else "立即登录").performClick()
    }

    /**
     * Builds a rig body: a fixed CPU, production score 9800, marked not auto-detected, public by
     * default.
     */
    private fun rigJson(title: String, public: Boolean = true) = JSONObject().put("title", title).put("cpuKey", "Intel Core i5-12400")
        .put("cpuName", "Core i5-12400").put("isPublic", public).put("isAuto", false).put("prodScore", 9800).toString()

    @Test fun registersAndSignsInWithAWrongPasswordRefused() {
        val bob = newUser("bob")
        register(bob, "right")
        text("登录 / 注册").performClick()
        // Submitting with both fields empty must be refused before any credentials are checked.
        text("立即登录").performClick()
        rule.waitForText("用户名和密码不能为空")
        field("用户名").performTextInput(bob)
        field("密码").performTextInput("wrong")
        text("立即登录").performClick()
        rule.waitForText("密码错误")
        text("注册").performClick()
        text("注册并登录").performClick()
        rule.waitForText("用户名已被注册")
        val amy = newUser("amy")
        // The username field still holds the earlier name, so it is found by that text and
        // replaced with a fresh name.
        rule.onNode(hasSetTextAction() and hasText(bob)).performTextReplacement(amy)
        text("注册并登录").performClick()
        rule.waitForText("$amy · 我的邀请码", substring = true)
        text("硬件广场").assertExists()
    }

    @Test fun savesAManualRigAndShowsItReadOnlyWithItsGrade() {
        signIn(newUser("cat"), "pw", register = true)
        rule.waitForText("我的邀请码", substring = true)
        // No chip model is read here, so the form starts in manual mode and warns that the rig
        // will be marked unverified.
        text("没读出芯片型号，硬件是你手填的，广场上会标为「未验证」。").assertExists()
        field("搜型号，如 12400 / 9950X3D").performTextInput("12400")
        text("Core i5-12400").performClick()
        field("搜型号，如 4060 / 7900XTX").performTextInput("4060")
        text("GeForce RTX 4060").performClick()
        field("年份").performTextInput("2023")
        text("保存到云端").performClick()
        rule.waitForText("组合评级：完美均衡")
        text("显卡 GeForce RTX 4060").assertExists()
        text("手动填写").assertExists()
        // The summary line combines both scores, the typed build year and the public flag.
        text("生产力 9800 · 游戏 2450 · 2023 年装机 · 已公开").assertExists()
        text("编辑").assertExists()
    }

    @Test fun theSquareShowsPublicAndSharedRigsAndSendsByInviteCode() {
        val carol = newUser("carol"); val carolToken = register(carol)
        api("PUT", "/api/rig", rigJson("Carol 的主机"), carolToken)
        val me = newUser("erin"); val myToken = register(me, "pw")
        api("PUT", "/api/rig", rigJson("Erin 的主机", public = false), myToken)
        api("POST", "/api/share", JSONObject().put("to", me).put("message", "看看我的").toString(), carolToken)
        val carolCode = JSONObject(api("GET", "/api/me", token = carolToken)).getString("invite")
        signIn(me, "pw")
        rule.waitForText("我的邀请码", substring = true)
        text("编辑").assertExists()
        text("硬件广场").performClick()
        rule.waitForText("看看我的", substring = true)
        assertEquals(2, rule.onAllNodes(hasText("Carol 的主机")).fetchSemanticsNodes().size)   // public, and shared to me
        assertTrue(rule.onAllNodes(hasText("未验证")).fetchSemanticsNodes().size >= 2)
        text("「看看我的」").assertExists()
        text("Erin 的主机").assertExists()                                  // my own rig with its verdict
        text("B · 主流 · 主流配置，日常生产力和主流游戏够用").assertExists()
        // An unknown invite code must produce an error before the real code is tried in the same
        // field.
        field("好友的邀请码").performTextInput("NOPE")
        text("发送").performClick()
        rule.waitForText("邀请码不存在")
        rule.onNode(hasSetTextAction() and hasText("NOPE")).performTextReplacement(carolCode)
        text("发送").performClick()
        rule.waitForText("已发送，对方登录后就能看到")
        // Checks the server side: the receiver's name now appears in the sender's shared list.
        check(me in JSONObject(api("GET", "/api/square", token = carolToken)).getJSONArray("shared").toString())
    }
}
