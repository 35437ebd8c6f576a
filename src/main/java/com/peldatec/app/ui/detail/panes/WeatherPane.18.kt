package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.peldatec.app.data.model.WeatherDailyItem
import com.peldatec.app.ui.theme.LocalWeatherScale

// Draws the daily high and low temperature lines, with the first day's column
// highlighted by the row background color.
@Composable
private fun DailyTempChartRow(
    days: List<WeatherDailyItem>,
    highs: List<Float>,
    lows: List<Float>,
    gMax: Float,
    gMin: Float,
    rowBg: Color,
    modifier: Modifier,
) {
    val p = LocalWeatherScale.current
    // Floor of 1 keeps the division in yH/yL finite when every day has the same temperature (gMax
    // == gMin). Those points then sit on the bottom edge.
    val span = (gMax - gMin).coerceAtLeast(1f)
    val n = days.size
    Box(modifier) {
        // Guard stops fillMaxWidth(1f / n) from receiving an infinite fraction when there are no
        // days.
        if (n > 0) {
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(1f / n)
                    .background(rowBg),
            )
        }
        // highs and lows must hold at least n entries, because yH/yL index them up to n - 1.
        val onDraw = remember(n, p, highs, lows, gMin, span) {
            fun DrawScope.(): Unit {
                val w = size.width
                val h = size.height
                val colW = w / n
                val padT = 6.dp.times(p).toPx()
                val padB = 6.dp.times(p).toPx()
                // gMax maps to padT and gMin to h - padB. With h = 100, padding 6 px, span 10 and
                // a high of gMin + 5: 6 + 88 * 0.5 = 50.
                fun yH(i: Int) = padT + (h - padT - padB) * (1f - (highs[i] - gMin) / span)
                fun yL(i: Int) = padT + (h - padT - padB) * (1f - (lows[i] - gMin) / span)
                // A single day draws nothing, not even its dots.
                if (n < 2) return
                val hiP = androidx.compose.ui.graphics.Path().apply {
                    moveTo(xAt(colW, 0), yH(0))
                    for (i in 1 until n) lineTo(xAt(colW, i), yH(i))
                }
                drawPath(
                    hiP,
                    color = Color(0xFFEF8F1A),
                    style = Stroke(width = 2.dp.times(p).toPx(), join = StrokeJoin.Round),
                )
                // Dots come after the line so they cover its joins.
                for (i in 0 until n) {
                    drawCircle(
                        Color(0xFFEF8F1A),
                        radius = 5.dp.times(p).toPx(),
                        center = Offset(xAt(colW, i), yH(i)),
                    )
                }
                val loP = androidx.compose.ui.graphics.Path().apply {
                    moveTo(xAt(colW, 0), yL(0))
                    for (i in 1 until n) lineTo(xAt(colW, i), yL(i))
                }
                drawPath(
                    loP,
                    color = Color(0xFF29B89E),
                    style = Stroke(width = 2.dp.times(p).toPx(), join = StrokeJoin.Round),
                )
                for (i in 0 until n) {
                    drawCircle(
                        Color(0xFF29B89E),
                        radius = 5.dp.times(p).toPx(),
                        center = Offset(xAt(colW, i), yL(i)),
                    )
                }
            }
        }
        Canvas(Modifier.fillMaxSize(), onDraw = onDraw)
    }
}
