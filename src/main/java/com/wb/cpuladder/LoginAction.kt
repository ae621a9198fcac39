/*
 * Registers or logs in through Cloud with the current user and pwd values, chosen by isReg at call
 * time; success calls onDone, failure writes the error message or a fallback text into msg.
 */
package com.wb.cpuladder

import androidx.compose.runtime.MutableState

// 登录 / 注册（同一个动作，按 state 里 isReg 决定调哪个）。
class LoginAction(
    private val isReg: MutableState<Boolean>,
    private val user: MutableState<String>,
    private val pwd: MutableState<String>,
    private val onDone: () -> Unit,
    private val msg: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun perform() {
        val r = if (isReg.value) {
            Cloud.register(user.value, pwd.value)
        } else {
            Cloud.login(user.value, pwd.value)
        }
        r.onSuccess { onDone() }
            .onFailure { msg.value = it.message ?: "操作失败" }
        // Cleared after either outcome.
        busy.value = false
    }
}
