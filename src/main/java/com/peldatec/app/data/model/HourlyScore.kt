/*
 * Holds one hour's fishing score with its hour number and time label.
 */
package com.peldatec.app.data.model

data class HourlyScore(
    val hour: Int = 0,
    val time: String = "",
    val score: Int = 0,
)
