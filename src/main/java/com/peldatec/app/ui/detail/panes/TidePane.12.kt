package com.peldatec.app.ui.detail.panes

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import com.peldatec.app.data.model.FishingScoreResponse
import com.peldatec.app.data.model.PeakPoint
import com.peldatec.app.data.model.SolunarData
import com.peldatec.app.data.model.TidePoint
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt

private fun catmullRomPath(pts: List<Offset>): Path {
    val path = Path()
    if (pts.size < 2) return path
    path.moveTo(pts[0].x, pts[0].y)
    for (i in 0 until pts.size - 1) {
        val p0 = pts[maxOf(0, i - 1)]
        val p1 = pts[i]
        val p2 = pts[i + 1]
        // Indexes are clamped so the end segments reuse the endpoints as their outer neighbours.
        val p3 = pts[minOf(pts.size - 1, i + 2)]
        // Catmull-Rom tangents turned into cubic Bézier control points
        path.cubicTo(
            p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f,
            p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f,
            p2.x, p2.y,
        )
    }
    return path
}

private fun interpolateHeight(hour: Double, sorted: List<TidePoint>): Double {
    if (sorted.isEmpty()) return 0.0
    val target = (hour * 60).toInt()
    for (i in 0 until sorted.size - 1) {
        val a = sorted[i]; val b = sorted[i + 1]
        if (a.minutes <= target && b.minutes >= target) {
            // Points with equal minutes would divide by zero, so they take frac 0.
            val frac = if (b.minutes > a.minutes) (target - a.minutes).toDouble() / (b.minutes - a.minutes) else 0.0
            return a.height * (1 - frac) + b.height * frac
        }
    }
    // A target outside the sampled range gets the last height, even when it falls before the first
    // point.
    return sorted.last().height
}

private fun interpolateSpeed(hour: Double, sorted: List<TidePoint>): Double {
    if (sorted.isEmpty()) return 0.0
    val target = (hour * 60).toInt()
    return sorted.minByOrNull { Math.abs(it.minutes - target) }?.speed ?: 0.0
}

private fun isRisingFromPeaks(hour: Double, sortedPeaks: List<PeakPoint>): Boolean {
    if (sortedPeaks.size < 2) return true
    for (i in 0 until sortedPeaks.size - 1) {
        val h1 = sortedPeaks[i].minutes / 60.0
        val h2 = sortedPeaks[i + 1].minutes / 60.0
        if (hour >= h1 && hour <= h2) return !sortedPeaks[i].isHigh
    }
    return !sortedPeaks.last().isHigh
}

private fun computeTideProgress(hour: Double, sortedPeaks: List<PeakPoint>): TideProgress {
    if (sortedPeaks.size < 2) {
        val rising = sortedPeaks.firstOrNull()?.isHigh != true
        return TideProgress(rising, 5, if (rising) "涨5分潮" else "落5分潮")
    }
    for (i in 0 until sortedPeaks.size - 1) {
        val h1 = sortedPeaks[i].minutes / 60.0
        val h2 = sortedPeaks[i + 1].minutes / 60.0
        if (hour >= h1 && hour <= h2) {
            val isRising = sortedPeaks[i].isHigh == false
            val t = (hour - h1) / (h2 - h1)
            // Cosine easing makes the phase climb slowly near each peak. For example, t = 0.5
            // gives raw 0.5 and phase 5, and t = 0.9 gives raw ≈ 0.976 and phase 9. Phase 10 is
            // reached only at t = 1.
            val raw = (1.0 - cos(PI * t)) / 2.0
            // The lower bound of 1 keeps the phase from reading 0 just after a peak.
            val phase = (raw * 10).toInt().coerceIn(1, 10)
            val label = when {
                phase == 10 -> if (isRising) "满潮" else "干潮"
                isRising -> "涨${phase}分潮"
                else -> "落${phase}分潮"
            }
            return TideProgress(isRising, phase, label)
        }
    }
    val last = sortedPeaks.last()
    val rising = last.isHigh == false
    return TideProgress(rising, 5, if (rising) "涨5分潮" else "落5分潮")
}

private fun parseSolunarWindows(solunar: SolunarData?): List<Pair<Double, Double>> {
    val timeRe = Regex("""(\d{1,2}):(\d{2})""")
    return (solunar?.major ?: emptyList()).plus(solunar?.minor ?: emptyList()).mapNotNull { range ->
        val p = timeRe.findAll(range).toList()
        // Ranges with fewer than two times are dropped.
        if (p.size >= 2) {
            val s = p[0].groupValues[1].toDouble() + p[0].groupValues[2].toDouble() / 60.0
            val e = p[1].groupValues[1].toDouble() + p[1].groupValues[2].toDouble() / 60.0
            s to e
        } else null
    }
}

private fun formatSolunarTime(raw: String): String {
    val timeRe = Regex("""\d{1,2}:\d{2}""")
    val times = timeRe.findAll(raw).map { it.value }.toList()
    return if (times.size >= 2) "${times[0]}  →  ${times[1]}" else raw
}

private fun computeDisplayScore(score: FishingScoreResponse, selIdx: Int): Int {
    fun windowScore(response: FishingScoreResponse, w: Pair<Double, Double>): Int {
        // A window like 22.5 → 1.0 wraps to hours 22, 23, 0 and 1.
        val hours = if (w.second >= w.first) {
            (w.first.toInt()..w.second.toInt()).toList()
        } else {
            ((w.first.toInt()..23).toList() + (0..w.second.toInt()).toList())
        }
        return hours.mapNotNull { h -> response.hourlyScores.find { it.hour == h }?.score }
            .let { if (it.isNotEmpty()) it.sum().toDouble().div(it.size).roundToInt() else 0 }
    }

    if (score.hourlyScores.isEmpty()) return 0
    val windows = parseSolunarWindows(score.solunar)
    if (windows.isEmpty()) return score.hourlyScores.map { it.score }.average().toInt()
    if (selIdx == 0) {
        // Today: score the window active now, else the next one to start
        val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
        val nowH = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0
        // When end < start the window crosses midnight, so either side of it counts as inside.
        val active = windows.firstOrNull { (s, e) -> if (e >= s) nowH >= s && nowH <= e else nowH >= s || nowH <= e }
        val next = windows.filter { it.first > nowH }.minByOrNull { it.first }
        // If no window is active or still ahead today, the last window is scored.
        return windowScore(score, active ?: next ?: windows.last())
    }
    // On other days the best-scoring window is shown.
    return windows.maxOfOrNull { windowScore(score, it) } ?: 0
}
