/*
 * Carries station entries that may be incomplete, with an empty list by default.
 */
package com.peldatec.app.data.model

data class StationsResponse(
    val stations: List<StationEntry> = emptyList()
)
