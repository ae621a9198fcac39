/*
 * Keeps the pet's position in private shared preferences as fractions of the screen. Load returns
 * null until the first save, and clear wipes the whole store.
 */
package com.wb.cpuladder

import android.content.Context
import androidx.compose.ui.geometry.Offset

/** 宠物的位置 —— 存【百分比】(0~1)。 */
object PetPos {
  private const val PREF = "pet_pos"
  private const val KX = "xPct"
  private const val KY = "yPct"
  /** 取上次位置（xPct,yPct ∈ 0~1）；没存过 → null。 */
  fun load(ctx: Context): Offset? {
    val p = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    // Only the x key is checked, so the defaults are used only if y is missing alone.
    if (!p.contains(KX)) return null
    return Offset(p.getFloat(KX, 0.85f), p.getFloat(KY, 0.3f))
  }
  fun save(ctx: Context, pct: Offset) {
    ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
      .edit().putFloat(KX, pct.x).putFloat(KY, pct.y).apply()
  }
  fun clear(ctx: Context) {
    ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
      .edit().clear().apply()
  }
}
