/*
 * Carries a list of dates kept as strings, empty by default.
 */
package com.peldatec.app.data.model

data class SatelliteOfflineDatesResponse(
    val dates: List<String> = emptyList()
)
