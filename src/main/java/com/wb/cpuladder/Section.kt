/*
 * Top-level sections, each with a display label and a subtitle.
 */
package com.wb.cpuladder

enum class Section(val label: String, val sub: String) {
    X86("x86", "桌面 · 笔记本 · 苹果 M"),
    ARM("ARM", "手机 · 平板 · 盒子 · 开发板"),
    GPU("显卡", "消费级 · 专业卡 · 矿卡"),
}
