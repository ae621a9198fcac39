/*
 * Draws a draggable pet bubble over the whole area of its parent and keeps its position in pixel
 * state. The position is clamped to the parent's size, which `onSizeChanged` supplies. Once the
 * size is known, a one-time effect restores the position saved through `PetPos`, or picks a
 * default near the top-right. Releasing a drag snaps the bubble to the nearer side and saves it as
 * fractions. A long press clears the save, and a tap calls `onClick`. Two infinite animations make
 * the bubble bob and breathe unless it is being dragged.
 */
package com.wb.cpuladder

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun DraggablePet(pet: Pet?, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The hit box is 68dp square, and `topPx` and `bottomPx` are vertical margins the bubble may
    // not enter.
    val petPx = with(density) { 68.dp.toPx() }
    val topPx = with(density) { 96.dp.toPx() }
    val bottomPx = with(density) { 120.dp.toPx() }
    var pos by remember { mutableStateOf(Offset.Zero) }
    // Holds the parent's width in x and height in y, in pixels; it stays zero until the first
    // layout.
    var bounds by remember { mutableStateOf(Offset.Zero) }
    var dragging by remember { mutableStateOf(false) }
    // Makes the restore run only once, so later resizes keep the current position instead of
    // reloading it.
    var ready by remember { mutableStateOf(false) }
    // With density 1 and a 1080x2000 parent, maxX = 1012 and maxY = 2000-120-68 = 1812, so (-5,
    // 50) becomes (0, 96). Flooring maxY at `topPx` keeps the `coerceIn` range valid when the
    // parent is very short.
    fun clamp(off: Offset): Offset {
        val maxX = (bounds.x - petPx).coerceAtLeast(0f)
        val maxY = (bounds.y - bottomPx - petPx).coerceAtLeast(topPx)
        return Offset(off.x.coerceIn(0f, maxX), off.y.coerceIn(topPx, maxY))
    }
    LaunchedEffect(bounds) {
        if (!ready && bounds.x > 0f) {
            val saved = PetPos.load(context)
            // Saved values are fractions of the travel range, scaled back by (size - petPx). With
            // no save, the bubble sits 12px from the right edge and 120px below the top margin.
            pos = clamp(if (saved == null) Offset(bounds.x - petPx - 12f, topPx + 120f) else Offset(saved.x * (bounds.x - petPx), saved.y * (bounds.y - petPx)))
            ready = true
        }
    }
    val color = pet?.let(::petColor) ?: C_Blue
    val transition = rememberInfiniteTransition(label = "float")
    // `bob` swings between 0 and 1 every 2400ms, and `breathe` swings between 0.97 and 1.05 every
    // 1700ms; both reverse direction at each end.
    val bob = transition.animateFloat(
        0f, 1f, infiniteRepeatable(tween(2400, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "bob"
    ).value
    val breathe = transition.animateFloat(
        0.97f, 1.05f, infiniteRepeatable(tween(1700, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "breathe"
    ).value
    // The lambdas capture the state holders, so `bounds` and `pos` are read fresh at each event,
    // not frozen at remember time.
    val dragHandler = remember(petPx, topPx, bottomPx, context) {
        PointerInputEventHandler {
            detectDragGestures(
                onDragStart = { dragging = true },
                onDragEnd = {
                    dragging = false
                    // snap to the nearer side edge and persist the relative position
                    val maxX = (bounds.x - petPx).coerceAtLeast(0f)
                    val target = (if (pos.x + petPx / 2f < bounds.x / 2f) 10f else maxX - 10f).coerceIn(0f, maxX)
                    pos = clamp(Offset(target, pos.y))
                    if (bounds.x > petPx && bounds.y > petPx) PetPos.save(context, Offset((pos.x / (bounds.x - petPx)).coerceIn(0f, 1f), (pos.y / (bounds.y - petPx)).coerceIn(0f, 1f)))
                },
                onDragCancel = { dragging = false },
                onDrag = { change, drag -> change.consume(); pos = clamp(pos + drag) },
            )
        }
    }
    // Keyed on `onClick`, so a new callback from the caller replaces the old handler.
    val tapHandler = remember(context, petPx, topPx, bottomPx, onClick) {
        PointerInputEventHandler {
            // long press forgets the saved position and resets to the default corner
            detectTapGestures(onLongPress = { PetPos.clear(context); pos = clamp(Offset(bounds.x - petPx - 12f, 120f + topPx)) }, onTap = { onClick() })
        }
    }
    // Falls back to 0.62 when there is no pet.
    val scale = pet?.stage?.scale ?: 0.62f
    // Each size change updates `bounds`, which restarts the effect above; this is how the first
    // restore is triggered.
    Box(modifier.fillMaxSize().onSizeChanged { bounds = Offset(it.width.toFloat(), it.height.toFloat()) }) {
        // Reading `pos` inside the offset lambda defers the read to layout. Because `bounds` is a
        // pointerInput key, a resize restarts the drag detector.
        Box(
            Modifier
                .offset { IntOffset(pos.x.roundToInt(), pos.y.roundToInt()) }
                .size(68.dp)
                .pointerInput(petPx, bounds, dragHandler)
                .pointerInput(Unit, tapHandler),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier, contentAlignment = Alignment.Center) {
                    // The aura and sparks are drawn only for a real pet, at 2.1x and 2x the
                    // bubble's size, and are centered behind it.
                    pet?.let { p ->
                        PetAura(color, p.stage, Modifier.size(68.dp * scale * 2.1f))
                        FloatingSparks(color, p.stage, Modifier.size(68.dp * scale * 2f))
                    }
                    // While dragging, the bubble is fixed at 1.12 scale. Otherwise the scale runs
                    // from 0.97 to 1.08 (breathe plus up to 0.03 of bob). With no pet, the fill is
                    // fainter.
                    Box(
                        Modifier
                            .size(68.dp * scale)
                            .scale(if (dragging) 1.12f else breathe + bob * 0.03f)
                            .background(Brush.radialGradient(listOf(Color.White, color.copy(if (pet == null) 0.10f else 0.26f))), CircleShape)
                            .border(if (dragging) 2.5.dp else 1.5.dp, color.copy(if (dragging) 0.75f else 0.35f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) { PetArtImage(pet, Modifier.fillMaxSize(0.90f)) }
                }
                // The level badge appears only when a pet exists.
                pet?.let { p ->
                    Spacer(Modifier.height(2.dp))
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(7.dp))
                            .background(Color.White.copy(alpha = 0.94f))
                            .border(1.dp, color.copy(alpha = 0.20f), RoundedCornerShape(7.dp))
                            .padding(horizontal = 6.dp, vertical = 1.dp)
                    ) { Text("Lv.${p.level}", color = color, fontSize = 8.5.sp, fontWeight = FontWeight.Black) }
                }
            }
        }
    }
}
