package com.wb.cpuladder

data class MyVerdict(
    val hasChip: Boolean, val tierId: String, val tierName: String, val tierLabel: String,
    val tierDesc: String, val tierColor: String, val score: Int,
    val rankAll: Int, val totalAll: Int, val rankArm: Int, val totalArm: Int,
    val percentile: Double, val headline: String, val detail: String,
    val crossName: String, val crossDelta: Double, val yearsOld: Int,
    val standing: String, val advice: List<String>, val uses: List<Use>,
    val category: String = "desktop"
) {
    val isMobile get() = category == "mobile"
    /**
     * Any unrecognised category gets the desktop title.
     */
    val cardTitle get() = when (category) {
        "mobile" -> "这台手机什么水平"
        "laptop" -> "这台笔记本什么水平"
        else -> "这台电脑什么水平"
    }
    val rankLabel get() = if (isMobile) "同档排名" else "全库排名"
    val rankSubLabel get() = if (isMobile) "同档安卓/iOS" else "全部处理器"
    /**
     * Mobile falls back to the full ranking when totalArm is zero; rankCurrent must use the same
     * test so rank and total come from one list.
     */
    val rankTotal get() = if (isMobile && totalArm > 0) totalArm else totalAll
    val rankCurrent get() = if (isMobile && totalArm > 0) rankArm else rankAll
    val barLeft get() = if (isMobile) "入门机型" else "上古处理器"
    val barRight get() = if (isMobile) "当前旗舰" else "当前天花板"
}
