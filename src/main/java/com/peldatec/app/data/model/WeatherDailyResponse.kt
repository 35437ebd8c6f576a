/*
 * Wraps the list of daily forecasts, which is empty unless supplied.
 */
package com.peldatec.app.data.model

data class WeatherDailyResponse(
    val daily: List<WeatherDailyItem> = emptyList()
)
