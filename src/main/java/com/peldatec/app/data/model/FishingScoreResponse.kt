/*
 * Holds a fishing score result; any absent part defaults to null or an empty list.
 */
package com.peldatec.app.data.model

data class FishingScoreResponse(
    val solunar: SolunarData? = null,
    val tideType: TideTypeInfo? = null,
    val hourlyScores: List<HourlyScore> = emptyList(),
)
