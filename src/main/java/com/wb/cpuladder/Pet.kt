/*
 * Describes a pet grown from a chip as an immutable data class: its stored fields hold the chip
 * link, the stats, the progress counters and the daily fight record. Every other property is
 * recomputed on each read. The stage comes from the level, the look from the species and the
 * stage, and the titles and intro text from the stage, the variant and the total power.
 */
package com.wb.cpuladder

/** 芯灵宠物 —— 由一颗芯片种出，带等级/经验/属性/战绩。 */
data class Pet(
  val name: String,            // 宠物名
  val species: PetSpecies,     // 物种
  val chipKey: String,         // 关联的芯片 key
  val chipName: String,
  val chipYear: Int,
  val atk: Int, val def: Int, val spd: Int,
  val level: Int,             // 等级
  val exp: Int,
  val wins: Int, val losses: Int,
  val ownerName: String = "",   // 养成者昵称
  val lastTrainAt: String = "",  // 上次鼓励时间
  val variant: PetVariant = PetVariant("普通", "❓", "#98A2B3"),  // 变体
  val boxes: Int = 0,           // 盒数
  val itemsGot: Int = 0,        // 累计捡到的装备数
  val redItems: Int = 0,        // 其中红装数
  val pkDay: String = "",       // 上次 PK 的日期 key
  val pkCount: Int = 0,         // 当天已 PK 次数
  val pkFoes: String = "",      // 当天已 PK 过的对手
  val createdAt: Long = 0L,
) {
  /**
   * This total of the three stats drives both the grade and the adult intro text.
   */
  val power: Int get() = atk + def + spd
  /** 阶段由等级决定。 */
  val stage: PetStage get() = PetStage.of(level)
  val look: StageLook get() = StageLooks.of(species, stage)

  /** 距下一阶的等级差；没有下一阶时返 0。 */
  val levelsToNextStage: Int get() {
    val ns = PetStage.next(stage)
    // A null next stage gives 0, and the coercion also gives 0 when the level is already past the
    // next stage's start.
    return ns?.let { (it.fromLevel - level).coerceAtLeast(0) } ?: 0
  }

  /**
   * A blank variant name, or the default "普通", falls back to the species label.
   */
  val fullTitle: String get() =
    if (variant.name.isNotBlank() && variant.name != "普通") variant.name else species.label

  /** 幼崽阶段显示「物种 + 幼崽」，其余为 fullTitle。 */
  val titleWithStage: String get() =
    if (stage == PetStage.BABY) species.label + "幼崽"
    else fullTitle

  // 升级所需经验：基础 100 + 每级 +40
  val expNeed: Int get() = 100 + (level - 1) * 40
  /**
   * For example, level 3 needs 180 exp, so 90 exp gives 0.5; any exp above the need is clamped to
   * 1.
   */
  val expPct: Float get() = (exp.toFloat() / expNeed).coerceIn(0f, 1f)

  // 品质 = 战力档位
  val grade: String get() = when {
    // The branches are checked from the top down, so a power of 700 matches "史诗" first.
    power >= 900 -> "传说"
    power >= 650 -> "史诗"
    power >= 450 -> "精良"
    power >= 280 -> "普通"
    else         -> "幼崽"
  }

  // 简短介绍文
  val intro: String get() {
    // Baby and youth are checked before power, so power only affects the text for the later
    // stages.
    return when {
      stage == PetStage.BABY ->
        "一颗刚出壳的小${species.label}幼崽，芯片是 " + chipName + "。养大了才知道它会变成什么。"
      stage == PetStage.YOUTH ->
        "以 " + chipName + " 为基因的" + fullTitle + "，正在长身体，已经有点样子了。"
      power >= 650 -> chipName + " 化作的" + fullTitle + "，成年完全体，在同族里是狠角色。"
      else -> chipName + " 化作的" + fullTitle + " 已成年，还在继续变强。"
    }
  }
}
