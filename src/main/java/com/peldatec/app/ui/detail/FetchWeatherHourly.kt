package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.WeatherHourlyResponse

/**
 * 取得指定座標的逐時天氣。
 */
suspend fun DetailViewModel.fetchWeatherHourly(lat: Double, lon: Double): WeatherHourlyResponse {
    // Failures from the repository call propagate to the caller, since nothing here catches them.
    return apiRepo.fetchWeatherHourly(lat, lon)
}
