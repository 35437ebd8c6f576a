package com.peldatec.app.data.model

/** 户外天气：日出/日落、风、水温等 */
data class TideWeatherInfo(
    val sunrise: String = "",
    val sunset: String = "",
    val moonrise: String = "",
    val moonset: String = "",
    val moonPhase: String = "",
    val windDir: String = "",
    val windScale: Int = 0,
    val windSpeed: Double = 0.0,
    val waterTemp: Double = 0.0,
)
