/*
 * Holds sun and moon times and the moon phase as strings, each empty by default.
 */
package com.peldatec.app.data.model

data class SunmoonData(
    val sunrise: String = "",
    val sunset: String = "",
    val moonrise: String = "",
    val moonset: String = "",
    val moonPhase: String = ""
)
