package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.PeakPoint
import com.peldatec.app.data.model.TidePoint
import com.peldatec.app.data.model.TideResponse
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBlue
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary

// Tide ring header: the tidal-range arc, the rising or falling arrow, and the value labels.
@Composable
private fun TideRingHeader(
    day: TideResponse,
    dayIndex: Int,
    interpolated: List<TidePoint>,
    peaks: List<PeakPoint>,
    nowMinutes: Double
) {
    val scale = LocalWeatherScale.current
    // With no high peaks the top defaults to 1.0, and with no low peaks the bottom defaults to
    // 0.0. So an empty list gives a 1.00 m range, and highs alone give the tallest high.
    val maxH = peaks.filter { it.isHigh }.maxOfOrNull { it.height } ?: 1.0
    val minH = peaks.filter { !it.isHigh }.minOfOrNull { it.height } ?: 0.0
    // The range is clamped at zero in case the lowest low sits above the highest high. For
    // example, a 3.2 high and a 0.7 low give 2.50, which fills half the ring.
    val diff = (maxH - minH).coerceAtLeast(0.0)
    // The ring is full at a 5 m range
    val ringProgress = (diff / 5.0).coerceIn(0.0, 1.0).toFloat()
    // Sorted by time for the peak-based fallback, and re-sorted only when peaks changes.
    val sortedPeaks = remember(peaks) { peaks.sortedBy { it.minutes } }
    val isRising = if (interpolated.isNotEmpty()) {
        // A speed of exactly zero (slack water) counts as rising.
        interpolateSpeed(nowMinutes, interpolated) >= 0
    } else {
        isRisingFromPeaks(nowMinutes, sortedPeaks)
    }
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = (22 * scale).dp, bottom = (9 * scale).dp),
        contentAlignment = Alignment.Center
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy((12 * scale).dp), verticalAlignment = Alignment.CenterVertically) {
            // ── 圆弧 + 中央箭头 ──
            Box(modifier = Modifier.size((56 * scale).dp), contentAlignment = Alignment.Center) {
                Canvas(modifier = Modifier.size((44 * scale).dp)) {
                    val trackW = (6 * scale).dp.toPx()
                    // Both arcs start at 12 o'clock (-90°). The track is drawn first so the
                    // progress arc lies on top.
                    drawArc(Color(0xFFE5EEF6), -90f, 360f, false, style = Stroke(width = trackW, cap = StrokeCap.Round))
                    drawArc(TideBlue, -90f, 360f * ringProgress, false, style = Stroke(width = trackW, cap = StrokeCap.Round))
                }
                Canvas(modifier = Modifier.size((24 * scale).dp)) {
                    val sw = (3.5f * scale).dp.toPx(); val pad = (5 * scale).dp.toPx()
                    val w = size.width - pad*2; val h = size.height - pad*2; val a = (7 * scale).dp.toPx()
                    // Canvas y grows downward, so rising runs from bottom-left to top-right. The
                    // arrowhead arms point left and down from the tip.
                    if (isRising) { val s = Offset(pad, h+pad); val e = Offset(pad+w, pad)
                        drawLine(TideTextPrimary, s, e, sw, StrokeCap.Round); drawLine(TideTextPrimary, e, Offset(e.x-a, e.y), sw, StrokeCap.Round); drawLine(TideTextPrimary, e, Offset(e.x, e.y+a), sw, StrokeCap.Round)
                    } else { val s = Offset(pad, pad); val e = Offset(pad+w, pad+h)
                        drawLine(TideTextPrimary, s, e, sw, StrokeCap.Round); drawLine(TideTextPrimary, e, Offset(e.x-a, e.y), sw, StrokeCap.Round); drawLine(TideTextPrimary, e, Offset(e.x, e.y-a), sw, StrokeCap.Round)
                    }
                }
            }
            // ── 文字 ──
            Column(verticalArrangement = Arrangement.spacedBy((4 * scale).dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy((2 * scale).dp), verticalAlignment = Alignment.Bottom) {
                    // Locale.ROOT keeps a dot as the decimal separator whatever the device locale
                    // is.
                    Text(String.format(java.util.Locale.ROOT, "%.2f", diff), color = TideTextPrimary, fontSize = (28 * scale).sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5f * scale).sp)
                    Text("m", color = TideTextSecondary, fontSize = (14 * scale).sp, modifier = Modifier.padding(bottom = (3 * scale).dp))
                }
                // Day index 0 gets its own label; every other day shares the second one.
                Text(if (dayIndex == 0) "今日潮差" else "当日潮差", color = TideTextSecondary, fontSize = (12 * scale).sp)
            }
        }
    }
}
