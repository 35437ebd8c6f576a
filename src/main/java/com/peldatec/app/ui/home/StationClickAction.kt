package com.peldatec.app.ui.home

import com.peldatec.app.data.model.TideStation

/** Card click -> passes [station] to [onStationClick]. */
internal class StationClickAction(private val onStationClick: (TideStation) -> Unit, private val station: TideStation) :
    () -> Unit {
    override fun invoke() {
        // Always passes the station captured at construction.
        onStationClick(station)
    }
}
