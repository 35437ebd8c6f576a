package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.TideStation

/** Select a specific date for sunmoon data */
suspend fun DetailViewModel.selectDateSunmoon(station: TideStation, date: String) {
    // Only the station's latitude and longitude reach the loader, together with the date.
    loadSunmoon(station.latitude, station.longitude, date)
}
