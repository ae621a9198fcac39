/*
 * Resolves the invite code to a target, then shares to it with from's id, or null when there is no
 * rig; success sets done and msg, failure sets msg only.
 */
package com.wb.cpuladder

import androidx.compose.runtime.MutableState

// 先按邀请码解析出对方，再把当前配置发过去。
class ShareInviteAction(
    private val code: MutableState<String>,
    private val from: Cloud.MyRig?,
    private val done: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun perform() {
        // getOrThrow inside mapCatching sends a failed shareTo to the same onFailure as a failed
        // resolve.
        Cloud.resolveInvite(code.value).mapCatching { target ->
            Cloud.shareTo(target, "把我的配置发给你看看", from?.id).getOrThrow()
        }.onSuccess {
            done.value = true
            msg.value = "已发送，对方登录后就能看到"
        }.onFailure { msg.value = it.message ?: "发送失败" }
        busy.value = false
    }
}
