package com.peldatec.app.ui.detail.panes

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.ForecastDay
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary
import java.util.Locale

private val MiniFillTop = Color(0x8D5A96C8)
private val MiniFillMid = Color(0x4D78AFDC)
private val MiniFillBot = Color(0x14A0CDEB)

@Composable
private fun MiniTideChartWithLabels(
    day: ForecastDay,
    nowH: Double,
    isToday: Boolean,
    modifier: Modifier = Modifier,
) {
    val D = LocalWeatherScale.current
    val density = LocalDensity.current
    val hh = day.halfHourly
    // Keyed on day, so the sort runs again only when the day changes. Labels go to the earliest
    // four peaks by hour.
    val peaks = remember(day) { day.peakPoints.sortedBy { it.hour }.take(4) }

    val timeTextPx = with(density) { (11f * D).sp.toPx() }
    val heightTextPx = with(density) { (12f * D).sp.toPx() }

    // With fewer than two samples there is no segment to draw, and min()/max() would throw on an
    // empty list, so only the rounded background is shown.
    if (hh.size < 2) { Box(modifier.clip(RoundedCornerShape(8.dp * D)).background(Color(0xFFF8FAFE))); return }
    Canvas(modifier = modifier.clip(RoundedCornerShape(8.dp * D))) {
        val w = size.width; val h = size.height
        val vMin = hh.min().toFloat(); val vMax = hh.max().toFloat()
        // A flat day would give a zero range and divide by zero in valueY. The 0.01 floor puts the
        // line at a fixed position instead.
        val vRange = (vMax - vMin).coerceAtLeast(0.01f)
        val topPad = (36.dp * D).toPx(); val bottomPad = (32.dp * D).toPx()
        val n = hh.size
        // Smooth curve through the half-hourly points (Catmull-Rom style control points)
        val path = Path()
        path.moveTo(pointX(n, w, 0), valueY(vMin, vRange, h, bottomPad, topPad, hh[0]))
        for (i in 1 until n) {
            // Neighbour indices are clamped at both ends. The end segments therefore reuse the
            // endpoint as their outer neighbour.
            val i0 = (i - 2).coerceAtLeast(0); val i3 = (i + 1).coerceAtMost(n - 1)
            val p0 = Offset(pointX(n, w, i0), valueY(vMin, vRange, h, bottomPad, topPad, hh[i0]))
            val p1 = Offset(pointX(n, w, i - 1), valueY(vMin, vRange, h, bottomPad, topPad, hh[i - 1]))
            val p2 = Offset(pointX(n, w, i), valueY(vMin, vRange, h, bottomPad, topPad, hh[i]))
            val p3 = Offset(pointX(n, w, i3), valueY(vMin, vRange, h, bottomPad, topPad, hh[i3]))
            // Catmull-Rom to cubic Bezier: control points are p1 + (p2 - p0)/6 and p2 - (p3 -
            // p1)/6. For evenly spaced points s apart, each control sits s/3 from its end.
            path.cubicTo(p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f,
                p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f, p2.x, p2.y)
        }
        // This must trace exactly the same curve as path, or the fill edge drifts from the stroked
        // line. It is closed along the bottom edge.
        val fill = Path()
        fill.moveTo(0f, h)
        fill.lineTo(pointX(n, w, 0), valueY(vMin, vRange, h, bottomPad, topPad, hh[0]))
        for (i in 1 until n) {
            val i0 = (i - 2).coerceAtLeast(0); val i3 = (i + 1).coerceAtMost(n - 1)
            val p0 = Offset(pointX(n, w, i0), valueY(vMin, vRange, h, bottomPad, topPad, hh[i0]))
            val p1 = Offset(pointX(n, w, i - 1), valueY(vMin, vRange, h, bottomPad, topPad, hh[i - 1]))
            val p2 = Offset(pointX(n, w, i), valueY(vMin, vRange, h, bottomPad, topPad, hh[i]))
            val p3 = Offset(pointX(n, w, i3), valueY(vMin, vRange, h, bottomPad, topPad, hh[i3]))
            fill.cubicTo(p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f,
                p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f, p2.x, p2.y)
        }
        fill.lineTo(w, h); fill.close()
        drawPath(fill, Brush.verticalGradient(listOf(MiniFillTop, MiniFillMid, MiniFillBot), 0f, h))
        val lineColor = Color(0xFF5A96C8).copy(alpha = 0.85f)
        drawPath(path, color = lineColor, style = Stroke((2.dp * D).toPx()))
        // Peak labels are skipped on today's chart.
        if (isToday) return@Canvas
        val canvas = drawContext.canvas.nativeCanvas
        val selTimeTextPx = (13f * D).sp.toPx()
        val timePaint = Paint().apply { isAntiAlias = true; textSize = timeTextPx; textAlign = Paint.Align.CENTER; color = 0x993C3C43.toInt(); typeface = Typeface.DEFAULT_BOLD }
        val heightPaint = Paint().apply { isAntiAlias = true; textSize = heightTextPx; textAlign = Paint.Align.CENTER; color = 0x993C3C43.toInt() }
        val accentPaint = Paint().apply { isAntiAlias = true; textSize = selTimeTextPx; textAlign = Paint.Align.CENTER; color = 0xD95A96C8.toInt(); typeface = Typeface.DEFAULT_BOLD }
        for (pp in peaks) {
            val raw = hourX(w, pp.hour.toDouble())
            // Centred text near the edges would be clipped, so anchors stay 20dp inside.
            val px = raw.coerceIn((20.dp * D).toPx(), w - (20.dp * D).toPx())
            val py = valueY(vMin, vRange, h, bottomPad, topPad, pp.height)
            val isClosest = pp.isHigh && pp.height == nowH
            // Highs are labelled above the point (negative offset) and lows below it.
            val labelGap = if (pp.isHigh) -(12.dp * D).toPx() else (16.dp * D).toPx()
            if (pp.isHigh) {
                canvas.drawText(pp.time, px, py + labelGap, timePaint)
                // Locale.ROOT keeps '.' as the decimal separator on every device.
                val hText = "%.1fm".format(Locale.ROOT, pp.height)
                canvas.drawText(hText, px, py + labelGap - timeTextPx - (2.dp * D).toPx(), if (isClosest) accentPaint else heightPaint)
            } else {
                val hText = "%.1fm".format(Locale.ROOT, pp.height)
                canvas.drawText(hText, px, py + labelGap, heightPaint)
                canvas.drawText(pp.time, px, py + labelGap + heightTextPx + (2.dp * D).toPx(), timePaint)
            }
            // The white disc covers the curve underneath before the ring is stroked.
            drawCircle(Color.White, (3.dp * D).toPx(), Offset(px, py))
            drawCircle(if (pp.isHigh) lineColor else TideTextSecondary, (3.dp * D).toPx(), Offset(px, py), style = Stroke((1.5f.dp * D).toPx()))
        }
    }
}
