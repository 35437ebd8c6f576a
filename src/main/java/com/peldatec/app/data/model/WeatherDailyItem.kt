/*
 * One forecast day; every property has a default, allowing construction with no arguments.
 */
package com.peldatec.app.data.model

data class WeatherDailyItem(
    val fxDate: String = "",
    val tempMax: Int = 0,
    val tempMin: Int = 0,
    val textDay: String = "",
    val textNight: String = "",
    val windDirDay: String = "",
    val windScaleDay: String = "",
    val humidity: Int = 0,
    val precip: Double = 0.0,
    val uvIndex: Int = 0
) {
    /**
     * Derived from fxDate on each read, so it is left out of data-class equals, hashCode and copy.
     */
    val weekday: String get() = computeWeekday(fxDate)
}
