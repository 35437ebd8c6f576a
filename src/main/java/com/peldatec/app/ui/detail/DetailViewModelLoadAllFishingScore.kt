package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.TideStation

/**
 * Fishing score is keyed by coordinates and date, not station id.
 */
private suspend fun DetailViewModel.loadAllFishingScore(station: TideStation, selectedDate: String) {
    loadFishingScore(station.latitude, station.longitude, selectedDate)
}
