package com.example.humantechnology.ui

import androidx.compose.animation.core.Easing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.humantechnology.model.Sector
import com.example.humantechnology.ui.theme.GoldBright
import com.example.humantechnology.ui.theme.GoldDeep
import com.example.humantechnology.ui.theme.NeonPink
import com.example.humantechnology.ui.theme.NightSurface
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Tamaño de fuente (sp) del texto de los segmentos.
 */
private const val LabelFontSizeSp = 15

/**
 * Curva de giro de la ruleta: acelera de forma cuadrática hasta el 28 % del tiempo
 * y después frena con una caída cúbica hasta detenerse.
 */
val WheelSpinEasing: Easing = Easing { fraction ->
    val a = 0.28f
    // The two pieces meet at fraction = a with the same value and speed: the curve reaches
    // 3a/(2+a), about 0.368, with slope 6/(2+a) on both sides. So the wheel covers about 37 % of
    // its turn in the first 28 % of the time, with no jolt at the switch.
    when {
        fraction <= 0f -> 0f
        fraction >= 1f -> 1f
        fraction < a -> {
            // k is chosen so the end value of this branch, k·a², equals 3a/(2+a).
            val k = 3f / ((2f + a) * a)
            val t = fraction / a
            t * (k * a * a * t)
        }
        else -> {
            val k = 3f / ((2f + a) * a)
            val v1 = k * a * a
            val s = (fraction - a) / (1f - a)
            // s runs from 0 to 1 over the rest of the time; the cubic takes the value from v1 to 1
            // and ends with zero speed.
            1f - (1f - v1) * (1f - s) * (1f - s) * (1f - s)
        }
    }
}

/**
 * Ruleta de la suerte con borde dorado y puntero.
 * @param sectors segmentos a dibujar (al menos 1).
 * @param rotationDegrees ángulo actual; 0f = primer segmento bajo el puntero (arriba).
 * @param winningSector índice del segmento resaltado con borde blanco (o null si ninguno).
 */
@Composable
fun SectorWheel(
    sectors: List<Sector>,
    rotationDegrees: Float,
    modifier: Modifier = Modifier,
    selectedSector: Int? = null,
    winningSector: Int? = null,
    onSelect: ((Int) -> Unit)? = null,
    centerContent: @Composable () -> Unit = {}
) {
    val measurer = rememberTextMeasurer()
    val labelStyle = remember { TextStyle(color = Color.White, fontSize = LabelFontSizeSp.sp, fontWeight = FontWeight.ExtraBold) }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Disco giratorio
        Canvas(modifier = Modifier.fillMaxSize().rotate(rotationDegrees)) {
            val radius = size.minDimension / 2f
            val center = Offset(size.width / 2f, size.height / 2f)
            // sectors must not be empty; with zero, sweep is infinite.
            val sweep = 360f / sectors.size
            // Segmentos
            sectors.forEachIndexed { i, sector ->
                drawArc(
                    color = sector.color,
                    startAngle = (i * sweep) - 90f, // 0° arriba
                    sweepAngle = sweep,
                    useCenter = true,
                    topLeft = Offset(center.x - radius, center.y - radius),
                    size = Size(radius * 2f, radius * 2f)
                )
            }
            // Resaltado del segmento ganador (borde blanco)
            if (winningSector != null && sectors.indices.contains(winningSector)) {
                val startAngle = (winningSector * sweep) - 90f
                drawArc(
                    color = Color.White.copy(alpha = 0.92f),
                    startAngle = startAngle,
                    sweepAngle = sweep,
                    useCenter = true,
                    topLeft = Offset(center.x - radius, center.y - radius),
                    size = Size(radius * 2f, radius * 2f),
                    style = Stroke(width = 6f)
                )
            }
// Resaltado de selección: el segmento elegido por el jugador en oro brillante.
            if (selectedSector != null && sectors.indices.contains(selectedSector)) {
                val startAngle = (selectedSector * sweep) - 90f
                drawArc(
                    color = GoldBright,
                    startAngle = startAngle,
                    sweepAngle = sweep,
                    useCenter = true,
                    topLeft = Offset(center.x - radius * 0.94f, center.y - radius * 0.94f),
                    size = Size(radius * 1.88f, radius * 1.88f),
                    style = Stroke(width = 7f)
                )
            }
            // Separadores
            repeat(sectors.size) { i ->
                val rad = Math.toRadians((i * sweep - 90f).toDouble())
                drawLine(
                    color = Color(0x33FFFFFF),
                    start = center,
                    end = Offset(
                        center.x + cos(rad).toFloat() * radius,
                        center.y + sin(rad).toFloat() * radius
                    ),
                    strokeWidth = 2f
                )
            }
            // Etiquetas (sobre la capa del disco → giran con él)
            sectors.forEachIndexed { i, sector ->
                val midAngle = (i * sweep) + sweep / 2f - 90f
                val rad = Math.toRadians(midAngle.toDouble())
                val textRadius = radius * 0.64f
                // Light segments get dark text so the label stays readable.
                val labelTint = if (sector.color.luminance() > 0.62f) Color(0xFF2B1B00) else Color.White
                val textLayout = measurer.measure(
                    text = AnnotatedString(sector.label),
                    style = labelStyle.copy(color = labelTint)
                )
                // Subtracting half the measured size centres the label on the point at 64 % of the
                // radius.
                drawText(
                    textLayoutResult = textLayout,
                    topLeft = Offset(
                        center.x + textRadius * cos(rad).toFloat() - textLayout.size.width / 2f,
                        center.y + textRadius * sin(rad).toFloat() - textLayout.size.height / 2f
                    )
                )
            }
            // Hub central sobre el disco
            drawCircle(color = NightSurface, radius = radius * 0.30f, center = center)
            // Anillo dorado exterior
            drawCircle(color = GoldBright.copy(alpha = 0.9f), radius = radius - 3f, center = center, style = Stroke(width = 6f))
            drawCircle(color = Color.White.copy(alpha = 0.2f), radius = radius - 12f, center = center, style = Stroke(width = 2f))
        }

        // Puntero fijo (triángulo dorado apuntando hacia abajo) ──────────
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 2.dp)
                .size(width = 28.dp, height = 38.dp)
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                val path = Path().apply {
                    moveTo(w / 2f, h)              // punta abajo (toca la ruleta)
                    lineTo(w * 0.04f, h * 0.26f) // esquina izq
                    // The control point sits above the box, but the curve's highest point is
                    // 0.07·h, so the arc stays inside it.
                    quadraticTo(w / 2f, -h * 0.12f, w * 0.96f, h * 0.26f) // arco superior
                    close()
                }
                drawPath(
                    path,
                    brush = Brush.verticalGradient(listOf(GoldBright, NeonPink))
                )
                // The outline is drawn after the fill so it stays visible on top.
                drawPath(path, color = Color.White.copy(alpha = 0.35f), style = Stroke(width = 2f))
            }
        }

        // Overlay de toque: hit-test del disco → segmento (índice 0 = primero, arriba, en sentido horario).
        if (onSelect != null) {
            val cn = sectors.size
            val rot = rotationDegrees
            // The detector restarts when the count or the rotation changes; otherwise the tap
            // lambda would keep an old rot.
            Box(modifier = Modifier.fillMaxSize().pointerInput(cn, rot) {
                detectTapGestures { offset ->
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    val dx = offset.x - cx
                    val dy = offset.y - cy
                    // Taps farther than half the width from the centre are ignored.
                    if (hypot(dx, dy) > size.width / 2f) return@detectTapGestures // fuera del disco
                    // With y pointing down, atan2 gives a clockwise angle from three o'clock.
                    // Adding 90 makes 0 the top, so a tap straight up gives 0.
                    val atan = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat() + 90f
                    val a = (atan + 360f) % 360f
                    // Kotlin's % keeps the sign, so 360 is added before the second %. Subtracting
                    // rot converts screen angle to disc angle. For 8 segments with rot 90, a top
                    // tap gives 270, which is index 6.
                    val local = (((a - rot) % 360f) + 360f) % 360f
                    // coerceIn keeps float rounding near 360 from yielding index cn.
                    onSelect(((local / (360f / cn)).toInt()).coerceIn(0, cn - 1))
                }
            })
        }

        // Hub central ──────────
        Box(
            modifier = Modifier
                .size(92.dp)
                .background(
                    brush = Brush.radialGradient(listOf(GoldDeep.copy(alpha = 0.95f), NightSurface)),
                    shape = CircleShape
                )
                .border(2.dp, GoldBright.copy(alpha = 0.7f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            centerContent()
        }
    }
}

/**
 * Índice del PRIMER segmento bajo el puntero (arriba) tras rotar el disco [rotationDegrees] grados.
 */
fun indexAtPointer(rotationDegrees: Float, segmentCount: Int): Int {
    // A zero or negative count returns 0 instead of dividing by zero.
    if (segmentCount <= 0) return 0
    val sweep = 360f / segmentCount
    // Turning the disc by r clockwise brings disc angle −r under the top pointer. For 4 segments
    // and r = 100: 260, which is index 2.
    val pointerAngle = ((-rotationDegrees % 360f) + 360f) % 360f
    return (pointerAngle / sweep).toInt().coerceIn(0, segmentCount - 1)
}

/**
 * Objetivo de rotación para que el puntero quede sobre el centro del segmento [targetIndex].
 * @param currentAngle ángulo acumulado actual del disco
 * @param turns vueltas extra completas
 */
fun wheelTargetAngle(currentAngle: Float, targetIndex: Int, segmentCount: Int, turns: Int = 5): Float {
    // segmentCount must be above zero.
    val sweep = 360f / segmentCount
    val centerAngle = targetIndex * sweep + sweep / 2f
    val desired = -centerAngle                       // ángulo que lleva el centro del objetivo al puntero
    // forward lies in [0, 360), so the target is never behind currentAngle and the wheel always
    // turns clockwise.
    val forward = ((desired - currentAngle) % 360f + 360f) % 360f
    // For 4 segments, target 1, current 0 and turns 5: 1800 + 225 = 2025, and indexAtPointer(2025,
    // 4) returns 1.
    return turns * 360f + currentAngle + forward
}
