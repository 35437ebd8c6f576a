package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.TideStation

/**
 * Trend forecast delegates to the general forecast loader for this station.
 */
private suspend fun DetailViewModel.loadTrendForecast(station: TideStation) {
    loadForecast(station)
}
