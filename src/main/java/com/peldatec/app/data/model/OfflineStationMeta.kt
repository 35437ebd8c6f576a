package com.peldatec.app.data.model

// ── Offline Downloads ─────────────────────────────────────────────────────────

data class OfflineStationMeta(
    val stationId: String,
    val stationName: String,
    val lat: Double,
    val lon: Double,
    val downloadedAt: Long = 0L,
    val totalBytes: Long = 0L,
    val dates: List<String> = emptyList(),
    val zoomMin: Int = 14,
    val zoomMax: Int = 14,
    val radiusKm: Double = 1.0,
)
