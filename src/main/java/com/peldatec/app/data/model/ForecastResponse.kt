/*
 * Wraps a list of forecast days, which is empty when none are given.
 */
package com.peldatec.app.data.model

data class ForecastResponse(
    val forecast: List<ForecastDay> = emptyList(),
)
