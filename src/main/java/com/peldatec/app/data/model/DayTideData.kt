/*
 * Groups one date's tide events with its raw height series, sampling interval and data source.
 */
package com.peldatec.app.data.model

data class DayTideData(
    val date: String,
    val tideEvents: List<TideEvent>,
    val rawHeights: List<Double>,
    val rawIntervalMin: Int,
    val source: String = "harmonic"
)
