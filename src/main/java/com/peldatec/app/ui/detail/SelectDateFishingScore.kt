package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.TideStation

/** Select a specific date for fishing score */
suspend fun DetailViewModel.selectDateFishingScore(station: TideStation, date: String) {
    // Only the station's latitude and longitude reach the loader, together with the date.
    loadFishingScore(station.latitude, station.longitude, date)
}
