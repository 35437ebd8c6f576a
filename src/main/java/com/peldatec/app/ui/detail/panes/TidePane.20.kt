package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import com.peldatec.app.ui.theme.LocalWeatherScale
import kotlin.math.PI
import kotlin.math.cos

@Composable
private fun MoonPhaseCanvas(phase: String, illumination: Int) {
    val s = LocalWeatherScale.current

    val isNew = phase.contains("新月")
    val isFull = phase.contains("满月")
    // True for any text containing 亏, 下弦 or 残. It mirrors both the arc sweep and the terminator to
    // the other side of the disc.
    val isWaxing = phase.contains("亏") || phase.contains("下弦") || phase.contains("残")
    // A percentage, clamped so out-of-range input still draws; for example, 130 gives 1.
    val illumFrac = (illumination / 100f).coerceIn(0f, 1f)

    val moonSize = 44.dp * s
    val moonShadow = 3.dp * s

    // The shadow comes before the clip in the chain so the clip does not cut it off.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.size(moonSize).shadow(
            elevation = moonShadow, shape = CircleShape, ambientColor = Color.Transparent,
            spotColor = Color.Black.copy(alpha = 0.15f)
        ).clip(CircleShape)
    ) {
        androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
            val radius = size.minDimension / 2f
            val cx = size.width / 2f
            val cy = size.height / 2f

            // Base disc and lit surface gradients
            val outerBrush = Brush.linearGradient(
                colors = listOf(Color(0xFFDCD7C3), Color(0xFFB4AFA0)),
                start = Offset.Zero, end = Offset(size.width, size.height)
            )
            val litBrush = Brush.linearGradient(
                colors = listOf(Color(0xFFEBE6D2), Color(0xFFC8C3AF)),
                start = Offset.Zero, end = Offset(size.width, size.height)
            )
            drawCircle(brush = outerBrush, radius = radius)

            // Lit portion of the disc
            if (!isNew) {
                if (isFull) {
                    drawCircle(brush = litBrush, radius = radius)
                } else {
                    // The control point sits at twice the wanted offset because a quadratic curve
                    // reaches only halfway to it at its midpoint. With radius 20 and illumFrac
                    // 0.25 on the non-isWaxing side, termX is cx + 20 and the terminator bulges to
                    // cx + 10; at 0.5 it is a straight line through cx.
                    val termX = (if (!isWaxing) radius * (1f - illumFrac * 2f) else -radius * (1f - illumFrac * 2f)) * 2f + cx

                    // Single path: a semicircle closed by the terminator curve
                    val shadowPath = Path()
                    // With forceMoveTo false, the arc continues from this point. A positive sweep
                    // passes through the right edge and a negative one through the left.
                    shadowPath.moveTo(cx, cy - radius) // top

                    // Outer semicircle: top → bottom
                    shadowPath.arcTo(
                        rect = Rect(cx - radius, cy - radius, cx + radius, cy + radius),
                        startAngleDegrees = -90f,
                        sweepAngleDegrees = if (!isWaxing) 180f else -180f,
                        forceMoveTo = false
                    )

                    // Terminator curve: bottom → top
                    shadowPath.quadraticTo(termX, cy, cx, cy - radius)
                    shadowPath.close()

                    drawPath(path = shadowPath, brush = litBrush)
                }
            }

            // New moon fully dark
            if (isNew) {
                drawCircle(
                    color = Color.Black.copy(alpha = 0.85f),
                    radius = radius
                )
            }

            // 裁剪月面陨石坑
            val moonClip = Path().apply {
                addOval(Rect(cx - radius, cy - radius, cx + radius, cy + radius))
            }
            // Save and restore bracket the clip so it applies only to the craters, and the border
            // drawn afterwards is unclipped.
            val drawContext = this.drawContext
            val savedSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.clipPath(moonClip)

                // Crater offset and size in dp, with its shade alpha
                class Crater(val dx: Float, val dy: Float, val sz: Float, val a: Float)

                for (crater in listOf(
                    Crater(-8f, -6f, 12f, 0.08f),
                    Crater(6f, 8f, 8f, 0.06f),
                    Crater(-5f, 10f, 6f, 0.05f)
                )) {
                    drawCircle(
                        color = Color.Black.copy(alpha = crater.a),
                        radius = ((crater.sz / 2f).dp * s).toPx(),
                        center = Offset(
                            (crater.dx.dp * s).toPx() + cx,
                            (crater.dy.dp * s).toPx() + cy
                        )
                    )
                }
            } finally {
                drawContext.canvas.restore()
                drawContext.size = savedSize
            }

            // Thin border
            drawCircle(
                color = Color.White.copy(alpha = 0.30f),
                radius = radius,
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = (1.dp * s).toPx())
            )
        }
    }
}

private fun calculateMoonPhase(): Triple<String, Int, Int> {
    // Reference new moon epoch: 2000-01-06 18:20 UTC
    val knownNewMoonMs = 947_182_800_000L
    // Keep this equal to 29.53058867 days, the figure used below, or the day count drifts from
    // phaseRatio.
    val synodicMonthMs = 2_551_442_861L   // 29.53 days
    val now = System.currentTimeMillis()
    val elapsed = now - knownNewMoonMs
    // The result is in [0, 1) when now is after the reference epoch.
    val phaseRatio = (elapsed % synodicMonthMs).toDouble() / synodicMonthMs

    // Illumination: 0% at new, 100% at full, 50% at quarters
    val illumination = ((1 - cos(phaseRatio * 2 * PI)) / 2 * 100).toInt()

    // Days until the next new moon
    val daysSinceNew = phaseRatio * 29.53058867
    // Truncated toward zero, so 0.4 days left reads as 0.
    val daysToNextNew = (29.53058867 - daysSinceNew).toInt().coerceAtLeast(0)

    val phase = moonPhaseTypeText(daysSinceNew)

    return Triple(phase, illumination, daysToNextNew)
}

/**
 * Age is in days since the new moon. From 29 days onward the result wraps back to 新月.
 */
private fun moonPhaseTypeText(age: Double): String {
    return when {
        age < 1.0 -> "新月"
        age < 6.5 -> "蛾眉月"
        age < 10.0 -> "上弦月"
        age < 14.0 -> "盈凸月"
        age < 17.0 -> "满月"
        age < 21.0 -> "亏凸月"
        age < 24.5 -> "下弦月"
        age < 29.0 -> "残月"
        else -> "新月"
    }
}

/**
 * Order matters because matching is by substring. Any text that matches nothing falls back to 🌕.
 */
private fun moonPhaseEmoji(phase: String): String {
    return when {
        phase.contains("新月") -> "🌑"
        phase.contains("峨眉") || phase.contains("蛾眉") || phase.contains("朔") -> "🌒"
        phase.contains("上弦") -> "🌓"
        phase.contains("盈凸") -> "🌔"
        phase.contains("满月") -> "🌕"
        phase.contains("亏凸") -> "🌖"
        phase.contains("下弦") -> "🌗"
        phase.contains("残月") -> "🌘"
        else -> "🌕"
    }
}
