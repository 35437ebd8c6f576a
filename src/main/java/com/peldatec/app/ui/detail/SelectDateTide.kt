package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.TideStation

/** Select a specific date for tide data */
suspend fun DetailViewModel.selectDateTide(station: TideStation, date: String) {
    // The whole station is passed on, unlike the sunmoon and score selectors.
    loadTide(station, date)
}
