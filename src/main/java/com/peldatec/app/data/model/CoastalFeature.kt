/*
 * Immutable value holding a name with latitude and longitude as doubles.
 */
package com.peldatec.app.data.model

data class CoastalFeature(
    val name: String,
    val latitude: Double,
    val longitude: Double
)
