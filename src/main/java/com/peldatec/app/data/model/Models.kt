/*
 * Derives display values from dates and tide data. Dates are parsed as yyyy-MM-dd in Asia/Shanghai
 * time, and moon age is time elapsed since a fixed new moon, measured in mean lunar cycles, which
 * drives the fish score. Tide type comes from the high-low spread and drives the activity label.
 */
package com.peldatec.app.data.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

// 固定历史朔（新月）时间戳：2000-01-06 18:20 UTC
private const val KNOWN_NEW_MOON_TS = 947182800L
// 朔望月长度（秒）：29.53058867 × 86400
private const val LUNAR_CYCLE_SECS = 2551442.861088  // double for precision

/**
 * 朔望月中的第几天（0-29.53），0 = 新月。
 */
private fun moonAge(dateStr: String): Double {
    return try {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        val date = sdf.parse(dateStr) ?: return 15.0
        // 取北京时间 12:00 为当天代表点，与 KNOWN_NEW_MOON_TS 保持单位一致
        val ts = (date.time + 12 * 3600_000) / 1000.0
        val elapsed = ts - KNOWN_NEW_MOON_TS
        // Keeping only the fractional part of the cycle count gives the position within the
        // current month, scaled to days.
        val phase = elapsed / LUNAR_CYCLE_SECS
        (phase - phase.toLong()) * 29.53058867
    } catch (_: Exception) {
        // Unparseable dates give 15.0, a mid-cycle age, as a null parse does above.
        15.0
    }
}

/** 根据月相给出鱼情评分：越接近朔望分越高，越接近上下弦分越低 */
internal fun computeFishScore(date: String): Int {
    val age = moonAge(date)
    // New moon sits at both 0 and 29.53, full moon near 14.8. Example: age 8.0 gives distSyzygy
    // 6.8 and distQuarter 0.6, so score 35.
    val distSyzygy = minOf(age, 29.53 - age, abs(age - 14.8))
    val distQuarter = minOf(abs(age - 7.4), abs(age - 22.1))
    return when {
        distSyzygy <= 1.0         -> 80  // 朔望前后 1 天内
        distSyzygy <= 2.0         -> 73  // 朔望前后 2 天内
        distSyzygy <= 4.0         -> 63  // 朔望前后 4 天内
        distQuarter <= 1.0        -> 35  // 上下弦前后 1 天内
        distQuarter <= 2.0        -> 42  // 上下弦前后 2 天内
        else                      -> 55  // 其余过渡期
    }
}

internal fun computeWeekday(date: String): String {
    return try {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        val cal = Calendar.getInstance(sdf.timeZone)
        cal.time = sdf.parse(date) ?: return ""
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus one.
        arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")[cal.get(Calendar.DAY_OF_WEEK) - 1]
    } catch (_: Exception) { "" }
}

/** 根据峰谷高度差推算潮型 */
internal fun computeTideType(peaks: List<PeakPoint>): String {
    val highs = peaks.filter {  it.isHigh }.map { it.height }
    val lows  = peaks.filter { !it.isHigh }.map { it.height }
    if (highs.isEmpty() || lows.isEmpty()) return ""
    // Example: highs 3.9, lows 1.2 give diff 2.7, so 中潮.
    val diff = highs.max() - lows.min()
    return when {
        diff < 1.8   -> "小潮"
        diff < 3.2   -> "中潮"
        else         -> "大潮"
    }
}

/** 从潮型推算生态活性 */
internal fun computeActivity(tideType: String): String = when (tideType) {
    "大潮" -> "活汛"
    "小潮" -> "死汛"
    else   -> ""
}

fun TideResponse.toDayTideData(date: String): DayTideData? {
    val d = data ?: return null
    val points = d.tidePoints.sortedBy { it.minutes }
    val allPeaks = d.peakPoints.map { pk -> TideEvent(pk.time, pk.height, pk.isHigh) }
    val levels = points.map { it.height }
    // Sample spacing is taken from the first two sorted points; fewer than two points default to
    // 10.
    val interval = if (points.size >= 2) points[1].minutes - points[0].minutes else 10
    return DayTideData(date, allPeaks, levels, interval)
}

fun windDirToDeg(windDir: String): Float = when {
    // Two-character directions are checked first, since each also contains a single-direction
    // character.
    windDir.contains("北") && windDir.contains("东") -> 45f
    windDir.contains("东") && windDir.contains("南") -> 135f
    windDir.contains("南") && windDir.contains("西") -> 225f
    windDir.contains("西") && windDir.contains("北") -> 315f
    windDir.contains("北") -> 0f
    windDir.contains("东") -> 90f
    windDir.contains("南") -> 180f
    windDir.contains("西") -> 270f
    else -> 0f
}
