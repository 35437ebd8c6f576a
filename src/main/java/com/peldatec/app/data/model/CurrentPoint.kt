/*
 * Immutable value holding minutes, speed and direction, where every field defaults to zero.
 */
package com.peldatec.app.data.model

data class CurrentPoint(
    val minutes: Int = 0,
    val speed: Double = 0.0,
    val direction: Double = 0.0,
)
