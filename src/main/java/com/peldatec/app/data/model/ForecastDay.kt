/*
 * Holds one forecast day. Weekday, tide type, activity and fishing score are getters recomputed on
 * each read, and activity is derived from tide type. Heights come from the half-hourly samples.
 */
package com.peldatec.app.data.model

data class ForecastDay(
    val date: String = "",
    val peakPoints: List<PeakPoint> = emptyList(),
    val halfHourly: List<Double> = emptyList(),
    val leadingPeak: PeakPoint? = null,
    val trailingPeak: PeakPoint? = null,
    val source: String? = null,
) {
    val weekday: String get() = computeWeekday(date)

    val tideType: String get() = computeTideType(peakPoints)

    val tideActivity: String get() = computeActivity(tideType)

    val fishingScore: Int get() = computeFishScore(date)

    // halfHourly holds one height per 30 minutes; interpolate linearly between neighbouring samples
    fun interpolatedHeight(hour: Double): Double {
        if (halfHourly.size < 2) return 0.0
        // Converts the hour into a fractional sample index: hour 1.25 gives 2.5, so idx is 2, next
        // is 3 and frac is 0.5, which averages both samples.
        val fIdx = (hour * 60) / 30.0
        val idx = fIdx.toInt().coerceIn(0, halfHourly.size - 1)
        val next = (idx + 1).coerceAtMost(halfHourly.size - 1)
        val frac = fIdx - idx
        return halfHourly[idx] * (1 - frac) + halfHourly[next] * frac
    }
}
