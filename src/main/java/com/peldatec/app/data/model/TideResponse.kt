package com.peldatec.app.data.model

/** 潮汐 API 完整响应 */
data class TideResponse(
    val date: String = "",
    val weather: TideWeatherInfo? = null,
    val data: TideDataBody? = null
)
