/*
 * Compose widgets for showing a pet: a pill-shaped collar tag, a hatch button for when there is no
 * pet, a tinted art image, and small stat bars, EXP bars and chips. PetArtImage builds an asset
 * file name from the pet's species and stage with artFile. It decodes that file once into the
 * process-wide artCache, falls back to the adult file, and shows the emoji if both fail. petColor
 * gives each pet a single colour that drives the art tint, the tag's gradient and border, and the
 * level text. speciesColor gives a fixed colour per species.
 */
package com.wb.cpuladder

import android.graphics.BitmapFactory
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.HashMap

// 配色
private val P_Bg = Color(0xFFF6F7FB)
private val P_Surface = Color(0xFFFFFFFF)
private val P_Ink = Color(0xFF101828)       // ink
private val P_Ink2 = Color(0xFF475467)      // ink2
private val P_Ink3 = Color(0xFF98A2B3)      // ink3
private val P_Line = Color(0xFFEAECF0)      // line
private val P_Blue = Color(0xFF2F6BFF)      // blue
private val P_Gold = Color(0xFFF5A524)      // gold
private val P_Red = Color(0xFFE5484D)       // red
private val P_Green = Color(0xFF17B26A)     // green

/* ===================== 项圈浮窗 / 孵化按钮 ===================== */

/** 已解码的立绘缓存（键为 assets/pets/ 下的文件名；加载失败时存 null） */
private val artCache = HashMap<String, ImageBitmap?>()

/**
 * The pet's colour comes from its variant's hex string through hexColor. PetArtImage and
 * PetFloating both use it, so changing it recolours the art and the tag together.
 */
fun petColor(pet: Pet): Color = hexColor(pet.variant.colorHex)
/**
 * A null pet or a null look gives the egg emoji, the same egg that PetEmptyButton shows.
 */
fun petEmoji(pet: Pet?): String = pet?.look?.emoji ?: "🥚"

/** 物种主色 */
fun speciesColor(s: PetSpecies): Color = when (s) {
    // This when is exhaustive with no else branch, so a new PetSpecies value will not compile
    // until it gets a colour here.
    PetSpecies.DRAGON  -> Color(0xFFE5484D)
    PetSpecies.GOLEM   -> Color(0xFF667085)
    PetSpecies.PHANTOM -> Color(0xFF9B51E0)
    PetSpecies.FOX     -> Color(0xFFFF6B35)
    PetSpecies.TITAN   -> Color(0xFF2F6BFF)
    PetSpecies.BEAR    -> Color(0xFF6B4E3D)
}

/** 正式立绘文件名规则：宝宝/青年 _baby/_youth·成年纯名·究极 _ultimate */
private fun artFile(species: PetSpecies, stage: PetStage): String = when (stage) {
    // Example: DRAGON at BABY gives "dragon_baby.png", and DRAGON at ADULT gives the bare
    // "dragon.png". Adding a stage forces a new branch here.
    PetStage.BABY -> "${species.name.lowercase()}_baby.png"
    PetStage.YOUTH -> "${species.name.lowercase()}_youth.png"
    PetStage.ADULT -> "${species.name.lowercase()}.png"
    PetStage.ULTIMATE -> "${species.name.lowercase()}_ultimate.png"
}

/** 显示 assets/pets/ 下的 PNG 立绘，并按宠物色做 SrcAtop 染色；没有立绘时显示 emoji。 */
@Composable
fun PetArtImage(pet: Pet?, modifier: Modifier = Modifier, alpha: Float = 0.62f) {
    val ctx = LocalContext.current
    // The key is null only when pet is null. It serves as both the remember key and the cache key,
    // so the bitmap is looked up again only when species or stage changes, not when level or
    // variant changes.
    val key = pet?.let { artFile(it.species, it.stage) }
    val bmp = remember(key) {
        key?.let {
            // getOrPut treats a stored null as absent, so a failed load is tried again on the next
            // key change. Successful bitmaps stay for the life of the process.
            artCache.getOrPut(it) {
                try {
                    // If decodeByteArray returns null for undecodable bytes, calling asImageBitmap
                    // on it throws. That exception lands in the same catch as a missing file, so
                    // both cases fall through to the adult art.
                    ctx.assets.open("pets/$it").use { s -> s.readBytes() }
                        .let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) }.asImageBitmap()
                } catch (e: Exception) {
                    // 回退到成年立绘文件
                    try {
                        // The key is non-null only when pet is, so pet!! holds here. Example: a
                        // missing "fox_youth.png" falls back to "fox.png".
                        ctx.assets.open("pets/${pet!!.species.name.lowercase()}.png").use { s -> s.readBytes() }
                            .let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) }.asImageBitmap()
                    } catch (e2: Exception) {
                        // A null result here sends the composable to its emoji fallback below.
                        null
                    }
                }
            }
        }
    }
    // Without a pet the egg is drawn at 20sp, and with a pet whose art failed its emoji is drawn
    // at 18sp.
    if (bmp == null || pet == null) {
        // 兜底：无立绘时显示 emoji
        Text(text = petEmoji(pet), fontSize = if (pet == null) 20.sp else 18.sp)
        return
    }
    // 按卡片色做 SrcAtop 染色：只给非透明像素上色
    val col = petColor(pet)
    Image(
        bitmap = bmp, contentDescription = pet.fullTitle, modifier = modifier,
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(
            col.copy(alpha = alpha), BlendMode.SrcAtop
        )
    )
}

/** 项圈标签（单行）：左=呼吸缩放的 emoji 头像，右两行=名字 + Lv/战力。 */
@Composable
fun PetFloating(pet: Pet, onClick: () -> Unit) {
    val col = petColor(pet)
    // The avatar scale runs between 0.96 and 1.06 over 1600 ms and reverses, so one full
    // in-and-out breath takes 3200 ms.
    val infinite = rememberInfiniteTransition(label = "breathe")
    val scale by infinite.animateFloat(
        initialValue = 0.96f, targetValue = 1.06f,
        animationSpec = infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "scale"
    )
    // A 23dp corner on a 46dp height gives round pill ends. Clip comes before background and
    // clickable, so the fill and ripple stay inside the pill, and padding comes after clickable,
    // so the padded edge still takes taps.
    Box(
        modifier = Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(Brush.horizontalGradient(listOf(col.copy(alpha = 0.14f), col.copy(alpha = 0.06f))))
            .border(1.dp, col.copy(alpha = 0.28f), RoundedCornerShape(23.dp))
            .clickable { onClick() }
            .padding(start = 5.dp, end = 11.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // scale changes only drawing, not layout, so the 36dp slot stays fixed and the text
            // beside it does not shift while the avatar breathes.
            Box(contentAlignment = Alignment.Center, modifier = Modifier
                .size(36.dp)
                .scale(scale)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(Color.White, col.copy(alpha = 0.30f))))) {
                Text(petEmoji(pet), fontSize = 20.sp)
            }
            Spacer(Modifier.width(6.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Long names are cut to one line with an ellipsis so the tag keeps its 46dp
                // height.
                Text(
                    pet.name, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = P_Ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Lv.${pet.level}", fontSize = 9.sp, fontWeight = FontWeight.Black, color = col)
                    Spacer(Modifier.width(4.dp))
                    Text("战力 ${pet.power}", fontSize = 9.sp, color = P_Ink3)
                }
            }
        }
    }
}

/** 孵化按钮 */
@Composable
fun PetEmptyButton(onClick: () -> Unit) {
    // This matches PetFloating's 46dp pill shape in blue, so swapping between the two leaves the
    // height unchanged.
    Box(
        modifier = Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(Brush.horizontalGradient(listOf(P_Blue.copy(alpha = 0.12f), P_Blue.copy(alpha = 0.04f))))
            .border(1.dp, P_Blue.copy(alpha = 0.26f), RoundedCornerShape(23.dp))
            .clickable { onClick() }
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.size(28.dp).clip(CircleShape).background(P_Blue.copy(alpha = 0.15f))) {
                Text("🥚", fontSize = 15.sp)
            }
            Spacer(Modifier.width(6.dp))
            Text("孵化桌宠", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = P_Blue)
        }
    }
}

/* ===================== 通用部件 ===================== */

/** 属性条：标签 + 3dp 圆角进度条 + 数值 */
@Composable
fun StatBar(label: String, value: Int, max: Int, color: Color, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 10.sp, color = P_Ink3, modifier = Modifier.width(26.dp))
        // weight(1f) gives the track whatever width is left after the 26dp label, the 7dp spacer
        // and the 30dp value.
        Box(modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)).background(P_Line)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth((value.toFloat() / max).coerceIn(0.03f, 1f))
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(color)
            )
        }
        Spacer(Modifier.width(7.dp))
        Text("$value", fontSize = 10.5.sp, fontWeight = FontWeight.Bold, color = P_Ink, modifier = Modifier.width(30.dp))
    }
}

/** EXP 进度条 */
@Composable
fun ExpBar(progress: Float, color: Color, modifier: Modifier = Modifier) {
    // Here progress is clamped to 0..1 with no minimum, so 0 shows an empty track, unlike
    // StatBar's sliver. The fill fades from 65% alpha up to the full colour.
    Box(modifier = modifier.height(7.dp).clip(RoundedCornerShape(4.dp)).background(P_Line)) {
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .fillMaxHeight()
                .clip(RoundedCornerShape(4.dp))
                .background(Brush.horizontalGradient(listOf(color.copy(alpha = 0.65f), color)))
        )
    }
}

/** 小标签 */
@Composable
fun PetChip(text: String, color: Color, selected: Boolean = false) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) color else color.copy(alpha = 0.12f))
            .padding(horizontal = 7.dp, vertical = 2.dp)
    ) {
        Text(text, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, color = if (selected) Color.White else color)
    }
}
