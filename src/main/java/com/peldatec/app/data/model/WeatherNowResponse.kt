/*
 * Current conditions plus the day's temperature range; every field defaults to zero or an empty
 * string.
 */
package com.peldatec.app.data.model

data class WeatherNowResponse(
    val temp: Int = 0,
    val feelsLike: Int = 0,
    val humidity: Int = 0,
    val windDir: String = "",
    val windScale: Int = 0,
    val windSpeed: Double = 0.0,
    val text: String = "",
    val tempMin: Int = 0,
    val tempMax: Int = 0
)
