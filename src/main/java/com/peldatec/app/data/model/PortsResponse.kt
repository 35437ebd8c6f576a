/*
 * Pairs a success flag with a port list, defaulting to false and empty.
 */
package com.peldatec.app.data.model

data class PortsResponse(
    val ok: Boolean = false,
    val ports: List<PortInfo> = emptyList()
)
