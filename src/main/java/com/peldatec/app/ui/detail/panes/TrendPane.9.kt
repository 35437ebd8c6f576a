package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.ForecastDay
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

// ── 月相引擎 ──────────────────────────────────────────────────────────────────
// 已知新月时刻的 Unix 秒数
private const val KNOWN_NEW_MOON_SECS = 947182440.0
// 朔望月周期（秒）
private const val LUNAR_CYCLE_SECS = 29.53059 * 86400.0
// 朔望月周期（天）
private const val LUNAR_CYCLE_DAYS = 29.53059

/** SF Symbols 风格小三角箭头：up 为真时向上，否则向下 */
@Composable
private fun SfTideArrow(up: Boolean, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val path = Path().apply {
            if (up) { moveTo(w / 2f, 0f); lineTo(0f, h); lineTo(w, h) }
            else    { moveTo(w / 2f, h); lineTo(0f, 0f); lineTo(w, 0f) }
            close()
        }
        drawPath(path, color)
    }
}

/** SF Rounded 风格迷你圆环评分指示器（支持缩放） */
@Composable
private fun MiniScoreRing(score: Int) {
    val s = LocalWeatherScale.current
    // The 50dp box leaves room for the half of the stroke that falls outside the 38dp canvas.
    Box(Modifier.size(50.dp * s), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(38.dp * s)) {
            drawArc(Color(0xFFE5EEF6), -90f, 360f, false,
                style = Stroke(6.dp.toPx() * s))
            // Sweep starts at 12 o'clock as a share of a full turn; e.g. 75 gives 270°. A zero
            // score draws only the track.
            if (score > 0) {
                drawArc(Color(0xFF5F98D0), -90f, 360f * (score / 100f), false,
                    style = Stroke(6.dp.toPx() * s, cap = androidx.compose.ui.graphics.StrokeCap.Round))
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(0.dp)) {
            Text(score.toString(), color = Color(0xFF1C1C1E), fontSize = 12f.sp * s, fontWeight = FontWeight.Bold)
            Text("🐟", fontSize = (7f * s).sp)
        }
    }
}

/** 格式化日标签 */
private fun dayLabel(day: ForecastDay, idx: Int) = when (idx) {
    // The first three days get relative labels; later days use the weekday.
    0 -> "今天"
    1 -> "明天"
    2 -> "后天"
    else -> day.weekday
}

// ── 月相计算工具 ──────────────────────────────────────────────────────────────
private fun moonAge(dateStr: String): Double {
    return try {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        sdf.timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai")
        // An unparsable date or any exception yields 15.0, which lands in the full-moon band.
        val date = sdf.parse(dateStr) ?: return 15.0
        val cal  = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Shanghai"))
        // The date parses to midnight in Asia/Shanghai; adding the current Shanghai time of day
        // makes the age follow the clock within that date.
        val offMs = (cal.get(java.util.Calendar.HOUR_OF_DAY) * 3600 +
                     cal.get(java.util.Calendar.MINUTE) * 60 +
                     cal.get(java.util.Calendar.SECOND)) * 1000L
        val unixSecs = (java.util.Date(date.time + offMs).time) / 1000.0
        // Whole cycles since the reference new moon are dropped, and the remaining fraction times
        // the cycle length is the age in days; e.g. 1.5 cycles gives about 14.77 days.
        val raw = (unixSecs - KNOWN_NEW_MOON_SECS) / LUNAR_CYCLE_SECS
        (raw - raw.toLong()) * LUNAR_CYCLE_DAYS
    } catch (_: Exception) { 15.0 }
}

private fun tideTypeLabel(age: Double): Pair<String, Color> {
    // Days to the nearest new moon (either end of the cycle) or full moon at 14.8; e.g. age 28.5
    // gives about 1.03, inside the 2-day spring band.
    val nd = minOf(age, LUNAR_CYCLE_DAYS - age, Math.abs(age - 14.8))
    // Quarter moons sit at 7.4 and 22.1; their 2-day bands never overlap the spring bands.
    val hd = minOf(Math.abs(age - 7.4), Math.abs(age - 22.1))
    return when {
        nd <= 2.0  -> "大潮" to Color(0xFFFF3B30)
        hd <= 2.0  -> "小潮" to Color(0xFF34C759)
        else       -> "中潮" to TideTextSecondary
    }
}

private fun activityLabel(age: Double): Pair<String, Color> {
    val nd = minOf(age, LUNAR_CYCLE_DAYS - age, Math.abs(age - 14.8))
    return when {
        nd <= 2.0 -> "活汛" to Color(0xFFFF9500)
        nd <= 4.0 -> "平汛" to Color(0x733C3C43)
        else       -> "死汛" to TideTextSecondary
    }
}
