package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.TideStation

/**
 * Sun and moon data depend only on station coordinates and date.
 */
private suspend fun DetailViewModel.loadAllSunmoon(station: TideStation, selectedDate: String) {
    loadSunmoon(station.latitude, station.longitude, selectedDate)
}
