/*
 * Describes one port by id, name, coordinates and an optional province.
 */
package com.peldatec.app.data.model

data class PortInfo(
    val id: String = "",
    val name: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val province: String? = null
)
