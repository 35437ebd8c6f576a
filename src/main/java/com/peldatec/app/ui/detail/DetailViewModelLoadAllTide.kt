package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.TideStation

/**
 * Passes the selected date string to loadTide unchanged, without any conversion.
 */
private suspend fun DetailViewModel.loadAllTide(station: TideStation, selectedDate: String) {
    loadTide(station, selectedDate)
}
