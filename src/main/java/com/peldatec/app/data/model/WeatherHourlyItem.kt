/*
 * One forecast hour; every property has a default, allowing construction with no arguments.
 */
package com.peldatec.app.data.model

data class WeatherHourlyItem(
    val hour: String = "",
    val temp: Int = 0,
    val text: String = "",
    val windDir: String = "",
    val windScale: String = "",
    val windSpeed: Double = 0.0,
    val humidity: Int = 0,
    val pressure: Double = 0.0,
    val uvIndex: Int = 0
) {
    /**
     * Converted from windDir on each read, so it is left out of data-class equals, hashCode and
     * copy.
     */
    val windDeg: Float get() = windDirToDeg(windDir)
}
