/*
 * Holds one mark with a string id, a name, and lat and lon as Doubles.
 */
package com.peldatec.app.data.model

data class UserMarkEntry(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
)
