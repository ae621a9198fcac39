package com.wb.cpuladder

// 某台设备的芯片识别结果；若对应到天梯中的某颗 Cpu 则附带 chip。
data class DeviceChip(
    val socModel: String,    // SoC 型号
    val socVendor: String,   // 厂商
    val chipName: String,    // 芯片名
    val chip: Cpu?,          // 对应的天梯芯片；未找到则为 null
    val cpuAbi: String,      // CPU 架构
    val totalCores: Int,     // 总核心数
    val bigCoreMaxMhz: Int,  // 大核最大频率 MHz
    val level: Int,
    val source: String       // 识别依据说明
)
