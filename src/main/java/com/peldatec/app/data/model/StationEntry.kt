/*
 * Keeps station fields nullable and turns them into a TideStation only when complete enough.
 */
package com.peldatec.app.data.model

data class StationEntry(
    val id: String? = null,
    val name: String? = null,
    val region: String? = null,
    val lat: Double? = null,
    val lon: Double? = null
) {
    /**
     * Returns null without id or name; a missing region becomes empty, and missing coordinates
     * 0.0.
     */
    fun toStation(): TideStation? {
        val id = this.id ?: return null
        val name = this.name ?: return null
        return TideStation(id, name, region ?: "", lat ?: 0.0, lon ?: 0.0)
    }
}
