/*
 * An immutable record of one result: balance, score, verdict and per-resolution texts.
 */
package com.wb.cpuladder

data class Combo(
    val balance: String,
    val balanceColor: String,
    val score: Int,
    val verdict: String,
    val detail: String,
    val res1080: String,
    val res2k: String,
    val res4k: String,
)
