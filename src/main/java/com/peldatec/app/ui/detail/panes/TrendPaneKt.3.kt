package com.peldatec.app.ui.detail.panes

import androidx.compose.runtime.State
import com.peldatec.app.data.model.DayTideData
import com.peldatec.app.data.model.FishingScoreResponse
import com.peldatec.app.data.model.ForecastResponse
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToInt

// Picks the average hourly score of the current major solunar period, else the
// next one today, else the last one; falls back to the plain hourly average.
private fun computeTodaySolunarScore(response: FishingScoreResponse): Int {
    val major = response.solunar?.major ?: emptyList()
    val hourly = response.hourlyScores
    if (hourly.isEmpty()) return 0

    val hourMap = hourly.associate { it.hour to it.score }

    data class PeriodInfo(val start: Double, val end: Double, val avgScore: Int)

    val periods = major.mapNotNull { period ->
        val parts = period.split("-")
        if (parts.size != 2) return@mapNotNull null
        val start = parseHourDecimal(parts[0]) ?: return@mapNotNull null
        val end = parseHourDecimal(parts[1]) ?: return@mapNotNull null
        // A period whose end is before its start wraps past midnight
        val hoursCovered = if (end >= start) {
            (start.toInt()..end.toInt()).toList()
        } else {
            (start.toInt()..23).toList() + (0..end.toInt()).toList()
        }
        /**
         * Hours with no score are skipped. A period that covers no scored hour is dropped. For
         * example, "22:30-01:15" covers hours 22, 23, 0 and 1.
         */
        val scores = hoursCovered.mapNotNull { hourMap[it] }
        if (scores.isEmpty()) null
        else PeriodInfo(start, end, (scores.sum().toDouble() / scores.size).roundToInt())
    }

    if (periods.isEmpty()) {
        return if (hourly.isNotEmpty()) hourly.map { it.score }.average().roundToInt() else 0
    }

    // Period times are compared against the clock in this fixed zone, not the device's zone.
    val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
    val currentTime = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0

    val currentInside = periods.find { period ->
        if (period.end >= period.start) {
            currentTime in period.start..period.end
        } else {
            currentTime >= period.start || currentTime <= period.end
        }
    }
    if (currentInside != null) return currentInside.avgScore

    val nextPeriod = periods.filter { it.start > currentTime }.minByOrNull { it.start }
    if (nextPeriod != null) return nextPeriod.avgScore

    // Every period has already started today, so this takes the last one in list order, which is
    // not necessarily the latest.
    return periods.last().avgScore
}

private fun parseHourDecimal(time: String): Double? {
    val parts = time.split(":")
    if (parts.size != 2) return null
    val hour = parts[0].toDoubleOrNull() ?: return null
    val minute = parts[1].toDoubleOrNull() ?: return null
    // "6:30" gives 6.5. The hour and minute are not range-checked.
    return hour + minute / 60.0
}

fun mergeTideData(realDays: List<DayTideData>, harmonicDays: List<DayTideData>): List<DayTideData> {
    val realByDate = realDays.associateBy { it.date }
    // The result always follows harmonicDays in length and order. Real days replace harmonic days
    // with the same date, and real days with no matching date are dropped.
    return harmonicDays.map { day -> realByDate[day.date] ?: day }
}

private fun readForecastState(state: State<ForecastResponse?>): ForecastResponse? {
    return state.value
}

private fun readFlagState(state: State<Boolean>): Boolean {
    return state.value
}

private fun readFishingScoreState(state: State<FishingScoreResponse?>): FishingScoreResponse? {
    return state.value
}

private fun readOtherFlagState(state: State<Boolean>): Boolean = state.value

/**
 * This needs n >= 2, so that i = 0 maps to 0 and i = n-1 maps to dayWidth.
 */
private fun miniTidePx(n: Int, dayWidth: Float, i: Int): Float =
    i.toFloat() / (n - 1) * dayWidth

private fun miniTideXFor(chartWidth: Float, hour: Double): Float =
    (hour / 24.0 * chartWidth).toFloat()

private fun miniTideYFor(minLevel: Float, range: Float, height: Float, padBottom: Float, padTop: Float, level: Double): Float {
    // With minLevel 0, range 2, height 100 and both pads 10, level 1 gives a y of 50.
    return height - padBottom - (level.toFloat() - minLevel) / range * (height - padTop - padBottom)
}

private fun trendChartYFor(padTop: Float, chartH: Float, minScore: Float, scoreRange: Float, score: Double): Float =
    padTop + chartH * (1 - (score.toFloat() - minScore) / scoreRange)
