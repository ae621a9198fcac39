/*
 * Draws animated pet effects in Compose: a pulsing blurred glow with an arc ring, particles on two
 * elliptical orbits, rising sparks, a one-shot expanding flash, and a level badge with a moving
 * sheen. The glow, orbit and spark effects scale with PetStage, so higher stages get stronger
 * alpha or more particles. PetAvatar stacks the aura, sparks and orbit layers in a box 1.5 times
 * the avatar size so they spill past the round portrait. The looping effects each run their own
 * infinite transition, while EvolutionFlash drives its progress from the frame clock and calls
 * onDone when it ends.
 */
package com.wb.cpuladder

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun PetAura(color: Color, stage: PetStage, modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "aura")
    // pulse swings between 0.75 and 1.15 over 2.2s each way and reverses, so the glow breathes; it
    // scales both layers below.
    val pulse by t.animateFloat(0.75f, 1.15f, infiniteRepeatable(tween(2200, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "pulse")
    val rot by t.animateFloat(0f, 360f, infiniteRepeatable(tween(9000, easing = LinearEasing)), label = "rot")
    // strength is the peak alpha of the glow; the ring uses 0.9 and 0.6 of it for its two bright
    // arcs.
    val strength = when (stage) {
        PetStage.BABY -> 0.16f
        PetStage.YOUTH -> 0.26f
        PetStage.ADULT -> 0.38f
        PetStage.ULTIMATE -> 0.52f
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        // 柔光晕
        Box(
            Modifier.fillMaxSize().scale(pulse).blur(18.dp)
                .background(Brush.radialGradient(listOf(color.copy(alpha = strength), Color.Transparent)), CircleShape)
        )
        // 弧光环
        Canvas(Modifier.fillMaxSize().scale(pulse * 0.92f)) {
            // The stroke width is 10% of the radius, so a 100px radius gives a 10px ring.
            val r = size.minDimension / 2f
            // Five stops alternating transparent and colour give two bright arcs around the circle
            // with faded gaps between them.
            val brush = Brush.sweepGradient(
                listOf(
                    Color.Transparent,
                    color.copy(alpha = strength * 0.9f),
                    Color.Transparent,
                    color.copy(alpha = strength * 0.6f),
                    Color.Transparent
                ),
                center = Offset(r, r)
            )
            drawCircle(brush, radius = r, center = Offset(r, r), alpha = 0.9f, style = Stroke(width = r * 0.1f))
        }
    }
}

/**
 * 环绕的宠物粒子（两个环同色，环 B 更小且反向旋转），光迹沿椭圆轨道流动。
 * 段位越高数量越多。
 */
@Composable
fun OrbitRings(chosen: Color, stage: PetStage, modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "orbit")
    // Ring A makes a full turn in 6s, while ring B counts down from 360 over 9s, so it turns the
    // other way and slower.
    val angleA by t.animateFloat(0f, 360f, infiniteRepeatable(tween(6000, easing = LinearEasing)), label = "a")
    val angleB by t.animateFloat(360f, 0f, infiniteRepeatable(tween(9000, easing = LinearEasing)), label = "b")
    val count = when (stage) {
        PetStage.BABY -> 3
        PetStage.YOUTH -> 5
        PetStage.ADULT -> 8
        PetStage.ULTIMATE -> 12
    }
    Canvas(modifier) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The horizontal radius is larger than the vertical one, flattening the orbit so it reads
        // as a tilted ring.
        val rx = size.minDimension * 0.44f
        val ry = size.minDimension * 0.30f

        fun drawRing(angleDeg: Float, n: Int, color: Color, scale: Float, alphaMul: Float, maxR: Float) {
            for (i in 0 until n) {
                // Particles are spaced evenly and shifted by the animated angle; with n = 5 they
                // sit 72° apart.
                val a = Math.toRadians((angleDeg + i * (360f / n)).toDouble())
                val x = cx + (rx * scale * cos(a)).toFloat()
                val y = cy + (ry * scale * sin(a)).toFloat()
                // This maps sin from -1..1 onto 0..1; screen y grows downward, so at 90° (the
                // bottom) d = 1 and the particle is full size, while at the top d = 0 and its
                // radius drops to 0.55 of maxR.
                val d = ((sin(a) + 1) / 2).toFloat() // 0..1（偏下半更亮）
                val r = maxR * (0.55f + d * 0.45f)
                drawCircle(color.copy(alpha = alphaMul * (0.35f + d * 0.65f)), radius = r, center = Offset(x, y))
                drawCircle(Color.White.copy(alpha = alphaMul * 0.55f * d), radius = r * 0.4f, center = Offset(x, y))
            }
        }
        drawRing(angleA, count, chosen, 1f, 0.85f, 3.2f)
        // The inner ring appears only past BABY and has two fewer particles (YOUTH 3, ULTIMATE
        // 10), at 72% of the ellipse and dimmer.
        if (stage != PetStage.BABY) drawRing(angleB, count - 2, chosen, 0.72f, 0.55f, 2.4f)
    }
}


/**
 * 上行漂浮的小火星/气泡粒子。seed 固定伪随机位置，动画改变高度、横向摆动与透明度。
 */
@Composable
fun FloatingSparks(color: Color, stage: PetStage, modifier: Modifier = Modifier) {
    // Keyed on stage, so spark positions stay fixed across recompositions and are rerolled only
    // when the stage changes.
    val seeds = remember(stage) {
        val n = when (stage) { PetStage.BABY -> 6; PetStage.YOUTH -> 10; PetStage.ADULT -> 16; PetStage.ULTIMATE -> 24 }
        // Each seed gets two values in 0..1, one in 0.5..1.3 and one in 1.2..3.2.
        List(n) { SparkSeed(Random.nextFloat(), Random.nextFloat(), 0.5f + Random.nextFloat() * 0.8f, 1.2f + Random.nextFloat() * 2f) }
    }
    val t = rememberInfiniteTransition(label = "sparks")
    val phase by t.animateFloat(0f, 1f, infiniteRepeatable(tween(3600, easing = LinearEasing)), label = "time")
    Canvas(modifier) {
        seeds.forEach { s ->
            // 每个粒子各自相位循环：y 从底部升到顶部
            val p = ((phase * s.speed) + s.phase) % 1f
            // The sideways sway is at most 5% of the width, one full sine period per climb.
            val x = size.width * s.x + sin(p * (2 * PI).toFloat()) * size.width * 0.05f
            val y = size.height * (1f - p)
            // Alpha falls from 0.85 at the bottom to 0 at the top.
            val a = 0.85f * (1f - p) // 升到顶部渐隐
            drawCircle(color.copy(alpha = a * 0.55f), radius = s.size * 1.8f, center = Offset(x, y))
            drawCircle(Color.White.copy(alpha = a * 0.9f), radius = s.size * 0.6f, center = Offset(x, y))
        }
    }
}

/**
 * 进化闪光：trigger 变化时播放一次——扩散能量环 + 中心闪光 + 旋转光束，约 900ms。
 */
@Composable
fun EvolutionFlash(color: Color, trigger: Int, onDone: () -> Unit = {}) {
    var anim by remember { mutableStateOf(false) }
    var p by remember { mutableFloatStateOf(0f) }
    // Keyed on trigger, so each new value restarts the flash; a value of 0 or below plays nothing,
    // so an initial 0 shows no flash.
    LaunchedEffect(trigger) {
        if (trigger <= 0) return@LaunchedEffect
        anim = true
        p = 0f
        val start = withFrameMillis { it }
        while (p < 1f) {
            val now = withFrameMillis { it }
            // Progress is elapsed time over 900ms; after 450ms p = 0.5, and coerceIn caps it at 1
            // so the loop ends.
            p = ((now - start) / 900f).coerceIn(0f, 1f)
            withFrameMillis { }
        }
        // Clearing anim removes the canvas before onDone runs.
        anim = false
        onDone()
    }
    if (anim) {
        Canvas(Modifier.fillMaxSize()) {
            val cx = size.width / 2f; val cy = size.height / 2f
            val maxR = size.minDimension * 0.52f
            // The ring grows to 52% of the shorter side while fade drops from 1 to 0, so the outer
            // stroke thins from 11px to 1px.
            val r = maxR * p
            val fade = 1f - p
            // 扩散能量环
            drawCircle(color.copy(alpha = fade * 0.75f), radius = r, center = Offset(cx, cy), style = Stroke(width = 10f * fade + 1f))
            drawCircle(Color.White.copy(alpha = fade * 0.5f), radius = r * 0.82f, center = Offset(cx, cy), style = Stroke(width = 4f * fade + 0.5f))
            // 中心白闪
            drawCircle(
                Brush.radialGradient(listOf(Color.White.copy(alpha = fade * 0.85f), color.copy(alpha = fade * 0.35f), Color.Transparent), center = Offset(cx, cy), radius = maxR * 0.9f),
                radius = maxR * 0.9f, center = Offset(cx, cy)
            )
            // 8 道旋转光束
            for (i in 0 until 8) {
                // Eight beams sit 45° apart and rotate 40° in total over the flash, each spanning
                // 35% to 105% of the current radius.
                val a = Math.toRadians(i * 360.0 / 8 + p * 40)
                drawLine(color.copy(alpha = fade * 0.7f), Offset(cx + (cos(a) * r * 0.35f).toFloat(), cy + (sin(a) * r * 0.35f).toFloat()),
                    Offset(cx + (cos(a) * r * 1.05f).toFloat(), cy + (sin(a) * r * 1.05f).toFloat()), strokeWidth = 3f * fade + 0.5f)
            }
        }
    }
}

/**
 * 组合头像：大气光晕 + 漂浮火星 + 环绕粒子 + 圆形底上的宠物图像。
 * 外层盒子放大到 1.5 倍，方便特效溢出。
 */
@Composable
fun PetAvatar(pet: Pet?, chosen: Color, size: Dp, auraAlpha: Float = 0.6f, orbit: Boolean = true, sparks: Boolean = true, pulse: Float = 0f, modifier: Modifier = Modifier) {
    // A null pet falls back to BABY, giving the weakest effects.
    val stage = pet?.stage ?: PetStage.BABY
    // 进化张力：按 pulse 轻微放大
    val push = 1f + pulse * 0.05f
    // Children draw in order, so the aura (1.45×), sparks (1.4×) and orbits (1.34×) sit behind the
    // portrait added last.
    Box(modifier.size(size * 1.5f), contentAlignment = Alignment.Center) {
        PetAura(chosen, stage, Modifier.size(size * 1.45f))
        if (sparks) FloatingSparks(chosen, stage, Modifier.size(size * 1.4f))
        if (orbit) OrbitRings(chosen, stage, Modifier.size(size * 1.34f))
        // The image fills 92% of the circle, leaving a thin rim of the gradient backing visible.
        Box(
            Modifier.size(size).scale(push)
                .background(Brush.radialGradient(listOf(Color.White, chosen.copy(alpha = 0.18f), Color.White.copy(alpha = 0.06f))), CircleShape),
            contentAlignment = Alignment.Center
        ) { PetArtImage(pet, Modifier.fillMaxSize(0.92f)) }
    }
}

/** Lv 徽章：主题色渐变 + 移动的高光光泽。 */
@Composable
fun LevelBadge(level: Int, themeColor: Color, modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "shine")
    // shift moves the gradient from x = -200 to 400; at shift 0.5 the dimmer middle band runs from
    // 100 to 220 across the badge.
    val shift by t.animateFloat(-1f, 2f, infiniteRepeatable(tween(2400, easing = LinearEasing)), label = "shift")
    val badgeShape = RoundedCornerShape(7.dp)
    // Clipping comes before background so the gradient follows the rounded corners.
    Box(
        modifier
            .clip(badgeShape)
            .background(
                Brush.linearGradient(
                    listOf(themeColor, themeColor.copy(alpha = 0.75f), themeColor),
                    start = Offset(shift * 200f, 0f), end = Offset(shift * 200f + 120f, 60f)
                )
            )
            .padding(horizontal = 7.dp, vertical = 2.dp)
    ) { Text("Lv.$level", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Black) }
}
