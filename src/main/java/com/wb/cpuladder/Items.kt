/*
 * Creates growth items and stacks them onto a Pet. openBox first makes a one-percent Origin check,
 * falls back to a weighted rarity roll, and then picks a template from that rarity's list at
 * random. trainScrap builds a small COMMON bonus directly, without using the table. apply returns
 * a copy of the Pet with the three stats added and Origin items counted. applyAll folds a list
 * into the Pet in order, and colorOf turns a rarity's hex string into a Compose Color.
 */
package com.wb.cpuladder

import androidx.compose.ui.graphics.Color
import kotlin.random.Random

/**
 * 道具掉落：宝箱可抽全品质（含原初）；
 * 训练得到的「面包屑」固定为普通品质的小额加成。
 */
object Items {
    /** 每次开箱直接抽到原初的概率。 */
    const val ORIGIN_RATE = 0.01

    /**
     * Carries everything a GrowthItem needs except rarity, which comes from the table key the
     * template sits under.
     */
    private data class Template(
        val name: String, val emoji: String, val stat: StatKind?, val atk: Int, val def: Int, val spd: Int)

    /**
     * Every rarity, including ORIGIN, has a list, so getValue in openBox never throws; ORIGIN has
     * no all-round template.
     */
    private val TABLE: Map<ItemRarity, List<Template>> = mapOf(
        ItemRarity.COMMON to listOf(
            Template("磨砺石", "🪨", StatKind.ATK, 4, 0, 0),
            Template("护甲片", "🔩", StatKind.DEF, 0, 4, 0),
            Template("轻羽", "🍃", StatKind.SPD, 0, 0, 4),
            Template("杂粮饼", "🥯", null, 2, 2, 2),
        ),
        ItemRarity.FINE to listOf(
            Template("锋锐之牙", "🦷", StatKind.ATK, 9, 0, 0),
            Template("玄铁鳞", "🐡", StatKind.DEF, 0, 9, 0),
            Template("疾风靴", "👟", StatKind.SPD, 0, 0, 9),
            Template("均衡药剂", "🧪", null, 5, 5, 5),
        ),
        ItemRarity.RARE to listOf(
            Template("烈焰晶核", "🔥", StatKind.ATK, 20, 0, 0),
            Template("守望之盾", "🛡️", StatKind.DEF, 0, 20, 0),
            Template("风灵之翼", "🌀", StatKind.SPD, 0, 0, 20),
            Template("贤者之石", "💠", null, 12, 12, 12),
        ),
        ItemRarity.EPIC to listOf(
            Template("龙牙战刃", "🗡️", StatKind.ATK, 40, 0, 0),
            Template("不朽壁垒", "🏰", StatKind.DEF, 0, 40, 0),
            Template("闪电之靴", "⚡", StatKind.SPD, 0, 0, 40),
            Template("泰坦之心", "💗", null, 24, 24, 24),
        ),
        ItemRarity.LEGEND to listOf(
            Template("弑神之枪", "🔱", StatKind.ATK, 80, 0, 0),
            Template("永夜壁垒", "🌑", StatKind.DEF, 0, 80, 0),
            Template("时间沙漏", "⏳", StatKind.SPD, 0, 0, 80),
            Template("创世之种", "✨", null, 50, 50, 50),
        ),
        ItemRarity.ORIGIN to listOf(
            Template("赤霄断罪", "🩸", StatKind.ATK, 120, 0, 0),
            Template("焚天壁垒", "🔥", StatKind.DEF, 0, 120, 0),
            Template("血月疾行", "🌘", StatKind.SPD, 0, 0, 120),
        ),
    )

    /** 开启一个宝箱。先以 [ORIGIN_RATE] 判定原初，未中再按权重抽稀有度，并随机挑条目。 */
    fun openBox(rng: Random = Random.Default): GrowthItem {
        // nextDouble is drawn before roll draws its own number, so with a seeded Random this order
        // fixes the outcome; LEGEND ends up at about 0.99 × 2% ≈ 1.98%.
        val rarity = if (rng.nextDouble() < ORIGIN_RATE) ItemRarity.ORIGIN else ItemRarity.roll(rng)
        val pool = TABLE.getValue(rarity)
        // Each template in the chosen list is equally likely, for example 1/4 each for COMMON.
        val t = pool[rng.nextInt(pool.size)]
        return GrowthItem(t.name, t.emoji, rarity, t.stat, t.atk, t.def, t.spd)
    }

    /** 训练得到一个普通品质的「面包屑」：随机一项属性或全能，加成 1..2。 */
    fun trainScrap(rng: Random = Random.Default): GrowthItem {
        val v = 1 + rng.nextInt(2)  // 1..2，面包屑轻量加成
        // Four equally likely branches: three single-stat scraps and one all-round scrap that adds
        // v to every stat, so v=2 gives +2/+2/+2.
        return when (rng.nextInt(4)) {
            0 -> GrowthItem("碎矿石", "🪨", ItemRarity.COMMON, StatKind.ATK, v, 0, 0)
            1 -> GrowthItem("锈铁片", "🔩", ItemRarity.COMMON, StatKind.DEF, 0, v, 0)
            2 -> GrowthItem("碎羽毛", "🍂", ItemRarity.COMMON, StatKind.SPD, 0, 0, v)
            else -> GrowthItem("面包屑", "🍞", ItemRarity.COMMON, null, v, v, v)
        }
    }

    /** 批量开箱。 */
    fun openBoxes(n: Int, rng: Random = Random.Default): List<GrowthItem> =
        List(n) { openBox(rng) }

    /** 把道具的三维叠加到基础三维上；原初道具计入 [Pet.redItems]。 */
    fun apply(p: Pet, item: GrowthItem): Pet = p.copy(
        atk = p.atk + item.atk,
        def = p.def + item.def,
        spd = p.spd + item.spd,
        redItems = p.redItems + (if (item.rarity == ItemRarity.ORIGIN) 1 else 0)
    )

    /** 把一组道具依次叠加到基础三维上。 */
    fun applyAll(p: Pet, items: List<GrowthItem>): Pet =
        items.fold(p) { acc, item -> apply(acc, item) }

    /** 品质的展示色，供 UI 着色。 */
    fun colorOf(r: ItemRarity): Color = hexColor(r.colorHex)
}
