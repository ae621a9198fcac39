/*
 * A tier record of plain strings; as a data class it gets value equality and copy.
 */
package com.wb.cpuladder

data class Tier(val id: String, val name: String, val label: String, val desc: String, val color: String)
