package com.wb.cpuladder

/** 典型任务：k=任务名, lv=速度等级, t=耗时说明 */
data class Use(val k: String, val lv: Int, val t: String)
