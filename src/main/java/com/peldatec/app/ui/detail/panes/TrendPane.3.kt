package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.ForecastDay

private val TrendBlue82 = Color(0xD15F98CD)
private val TrendBlue15 = Color(0x265F98D0)
private val TrendBlue12 = Color(0x1F5F98D0)
private val TrendBlue18 = Color(0x2E5F98D0)
private val TrendBlue35 = Color(0x595F98CD)
private val Separator10 = Color(0x1A3C3C43)
private val FillGrad0 = Color(0x995A96C8)
private val FillGrad35 = Color(0x6178AFDC)
private val FillGrad70 = Color(0x2EA0CDEB)
private val PageBg = Color(0xFFFAFAFA)

// Tide trend chart: high/low water curves per day; days from lockIndex on are drawn dashed and greyed out.
@Composable
private fun TrendChartView(list: List<ForecastDay>, lockIndex: Int, modifier: Modifier = Modifier) {
    val weatherScale = com.peldatec.app.ui.theme.LocalWeatherScale.current
    val density = LocalDensity.current

    // Day high is the largest high-water peak, else the largest half-hourly value, else 0.0. Lows
    // mirror this with minimums.
    val highValues = remember(list) {
        list.map { day ->
            day.peakPoints.filter { it.isHigh }.maxOfOrNull { it.height } ?: day.halfHourly.maxOrNull() ?: 0.0
        }
    }
    val lowValues = remember(list) {
        list.map { day ->
            day.peakPoints.filter { !it.isHigh }.minOfOrNull { it.height } ?: day.halfHourly.minOrNull() ?: 0.0
        }
    }
    val dayLabels = remember(list) {
        list.map { day ->
            val mmdd = if (day.date.length >= 10) day.date.substring(5).replace("-", "/") else day.date
            day.weekday.take(3) to mmdd
        }
    }

    val labelSizePx = with(density) { (11f * weatherScale).sp.toPx() }
    val smallLabelSizePx = with(density) { (10f * weatherScale).sp.toPx() }

    // These paints are created once. Text size and colour are assigned on every draw so they
    // follow the current weatherScale.
    val valuePaint = remember {
        android.graphics.Paint().apply {
            isAntiAlias = true
            textAlign = android.graphics.Paint.Align.CENTER
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
    }
    val dayPaint = remember {
        android.graphics.Paint().apply {
            isAntiAlias = true
            textAlign = android.graphics.Paint.Align.CENTER
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
    }
    val datePaint = remember {
        android.graphics.Paint().apply {
            isAntiAlias = true
            textAlign = android.graphics.Paint.Align.CENTER
        }
    }

    Box(modifier) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val n = list.size
            val topPad = 24.dp.toPx() * weatherScale
            val bottomPad = 44.dp.toPx() * weatherScale
            val chartHeight = h - topPad - bottomPad
            val chartBottom = h - bottomPad

            val allVals = highValues + lowValues
            // Pads both ends by 0.05 so the highest and lowest points never sit exactly on the
            // chart edges. With no values at all the scale falls back to -0.05..2.05.
            val minV = (allVals.minOrNull() ?: 0.0) - 0.05
            val maxV = (allVals.maxOrNull() ?: 2.0) + 0.05
            val rangeRaw = maxV.toFloat() - minV.toFloat()
            // Keeps the divisor used by yFor positive. Equal highs and lows still get a 0.1 span
            // from the padding.
            val range = if (rangeRaw > 0.01f) rangeRaw else 0.01f
            val minVf = minV.toFloat()

            // Locking applies only when lockIndex falls from 1 to n-1. A value of 0 or n and above
            // draws every day unlocked. The lock icon below uses the same bounds.
            val hasLocked = lockIndex in 1 until n

            // Vertical dashed grid
            if (n > 1) {
                // Starts at 1, so no grid line is drawn at the first day.
                for (i in 1 until n) {
                    val x = xPos(n, w, this, weatherScale, i)
                    val dashLen = 4.dp.toPx() * weatherScale
                    val gapLen = 4.dp.toPx() * weatherScale
                    var y = topPad
                    // The last dash is clipped at chartBottom so it never runs into the label
                    // area.
                    while (y < chartBottom) {
                        drawLine(
                            Separator10,
                            Offset(x, y),
                            Offset(x, (y + dashLen).coerceAtMost(chartBottom)),
                            strokeWidth = 1.dp.toPx() * weatherScale,
                        )
                        y += dashLen + gapLen
                    }
                }
            }

            // Fill area under high line
            val fillPath = buildFillPath(w, h, n, this, weatherScale, highValues) { v -> yFor(topPad, chartHeight, minVf, range, v) }
            // The gradient spans the whole canvas height and ends in PageBg, so the fill fades
            // into the background. It is drawn before the curves so they sit on top.
            drawPath(fillPath, Brush.verticalGradient(
                0f to FillGrad0, 0.35f to FillGrad35, 0.7f to FillGrad70, 1f to PageBg,
                startY = 0f, endY = h,
            ))

            // Both partial curves include lockIndex, so the solid and dashed pieces meet at that
            // day's point.
            if (hasLocked) {
                drawPath(
                    buildPartialSpline(n, w, this, weatherScale, highValues, { v -> yFor(topPad, chartHeight, minVf, range, v) }, 0, lockIndex),
                    TrendBlue82,
                    style = Stroke(2.5f.dp.toPx() * weatherScale, join = StrokeJoin.Round),
                )
                drawPath(
                    buildPartialSpline(n, w, this, weatherScale, lowValues, { v -> yFor(topPad, chartHeight, minVf, range, v) }, 0, lockIndex),
                    TrendBlue15,
                    style = Stroke(1.5f.dp.toPx() * weatherScale),
                )
                drawPath(
                    buildPartialSpline(n, w, this, weatherScale, highValues, { v -> yFor(topPad, chartHeight, minVf, range, v) }, lockIndex, n - 1),
                    TrendBlue35,
                    style = Stroke(2.dp.toPx() * weatherScale, join = StrokeJoin.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx() * weatherScale, 4.dp.toPx() * weatherScale))),
                )
                drawPath(
                    buildPartialSpline(n, w, this, weatherScale, lowValues, { v -> yFor(topPad, chartHeight, minVf, range, v) }, lockIndex, n - 1),
                    TrendBlue12,
                    style = Stroke(1.5f.dp.toPx() * weatherScale, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx() * weatherScale, 4.dp.toPx() * weatherScale))),
                )
            } else {
                // The low curve is drawn first so the high curve overlaps it where they cross.
                drawPath(
                    buildSplinePath(n, w, this, weatherScale, lowValues) { v -> yFor(topPad, chartHeight, minVf, range, v) },
                    TrendBlue15,
                    style = Stroke(1.5f.dp.toPx() * weatherScale),
                )
                drawPath(
                    buildSplinePath(n, w, this, weatherScale, highValues) { v -> yFor(topPad, chartHeight, minVf, range, v) },
                    TrendBlue82,
                    style = Stroke(2.5f.dp.toPx() * weatherScale, join = StrokeJoin.Round),
                )
            }

            // Dots + badges
            for (i in 0 until n) {
                val unlocked = !hasLocked || i < lockIndex
                val x = xPos(n, w, this, weatherScale, i)
                val yHigh = yFor(topPad, chartHeight, minVf, range, highValues[i])
                val yLow = yFor(topPad, chartHeight, minVf, range, lowValues[i])
                drawCircle(if (unlocked) TrendBlue18 else Color(0xFFD7E1EB).copy(alpha = 0.5f), 4.dp.toPx() * weatherScale, Offset(x, yLow))
                // This white disc covers the curve and fill under the dot, so the stroked ring
                // drawn next reads as hollow.
                drawCircle(Color.White, 5.dp.toPx() * weatherScale, Offset(x, yHigh))
                drawCircle(if (unlocked) TrendBlue82 else Color(0xFFC8D4E2), 5.dp.toPx() * weatherScale, Offset(x, yHigh), style = Stroke(2.dp.toPx() * weatherScale))
                if (!unlocked) {
                    // Locked days get this grey badge where the value label would sit. The value
                    // label loop skips those days.
                    drawRoundRect(
                        color = Color(0xFFDCE4EE),
                        topLeft = Offset(x - 16.dp.toPx() * weatherScale, yHigh - 20.dp.toPx() * weatherScale),
                        size = androidx.compose.ui.geometry.Size(32.dp.toPx() * weatherScale, 12.dp.toPx() * weatherScale),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(3.dp.toPx() * weatherScale, 3.dp.toPx() * weatherScale),
                    )
                }
            }

            // Labels — reuse paints
            valuePaint.textSize = labelSizePx
            // This is the same colour as TrendBlue82: alpha 0xD1 = 209 and RGB 0x5F98CD = 95, 152,
            // 205.
            valuePaint.color = android.graphics.Color.argb(209, 95, 152, 205)
            dayPaint.textSize = smallLabelSizePx
            dayPaint.color = android.graphics.Color.argb(153, 60, 60, 67)
            datePaint.textSize = smallLabelSizePx
            datePaint.color = android.graphics.Color.argb(153, 60, 60, 67)

            val lc = drawContext.canvas.nativeCanvas

            // High water values above dots
            for (i in 0 until n) {
                if (hasLocked && i >= lockIndex) continue
                val x = xPos(n, w, this, weatherScale, i)
                val y = yFor(topPad, chartHeight, minVf, range, highValues[i]) - 14.dp.toPx() * weatherScale
                // Locale.ROOT keeps a '.' decimal separator on every device locale. The 0.35 ×
                // text size shift moves the baseline so the text is roughly centred on y.
                lc.drawText("%.1fm".format(java.util.Locale.ROOT, highValues[i]), x, y + labelSizePx * 0.35f, valuePaint)
            }

            // Day labels below
            for (i in 0 until n) {
                val x = xPos(n, w, this, weatherScale, i)
                // Labels are centred in the bottom padding, with the weekday just above the middle
                // and the date one line below.
                val baseY = h - bottomPad / 2f
                val dayY = baseY - 2.dp.toPx() * weatherScale
                val dateY = baseY + smallLabelSizePx + 1.dp.toPx() * weatherScale
                lc.drawText(dayLabels[i].first, x, dayY, dayPaint)
                lc.drawText(dayLabels[i].second, x, dateY, datePaint)
            }
        }

        if (lockIndex > 0 && lockIndex < list.size) {
            Icon(
                Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(18.dp * weatherScale).align(Alignment.Center).offset(y = -10.dp * weatherScale),
                tint = Color(0xFF59ADE3),
            )
        }
    }
}
