package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.WeatherNowResponse

/**
 * Errors from fetchWeatherNow reach the caller; nothing is caught here.
 */
suspend fun DetailViewModel.loadWeatherNow(lat: Double, lon: Double): WeatherNowResponse {
    return apiRepo.fetchWeatherNow(lat, lon)
}
