/*
 * Holds one wave sample keyed by minutes; hs defaults to 0.0, while every other measurement is
 * nullable and defaults to null.
 */
package com.peldatec.app.data.model

data class WavePoint(
    val minutes: Int = 0,
    val hs: Double = 0.0,
    val swellHs: Double? = null,
    val windHs: Double? = null,
    val period: Double? = null,
    val waveDir: Double? = null,
    val swellDir: Double? = null,
    val windSpeed: Double? = null,
    val oceanCurrentSpeed: Double? = null,
)
