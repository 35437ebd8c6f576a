/*
 * Wraps the list of hourly forecasts, which is empty unless supplied.
 */
package com.peldatec.app.data.model

data class WeatherHourlyResponse(
    val hourly: List<WeatherHourlyItem> = emptyList()
)
