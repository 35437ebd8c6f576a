package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.WeatherDailyResponse

/**
 * 取得指定座標的每日天氣。
 */
suspend fun DetailViewModel.fetchWeatherDaily(lat: Double, lon: Double): WeatherDailyResponse {
    // Failures from the repository call propagate to the caller, since nothing here catches them.
    return apiRepo.fetchWeatherDaily(lat, lon)
}
