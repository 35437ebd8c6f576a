package com.peldatec.app.data.model

// ── Landmarks ──────────────────────────────────────────────────────────────────

/** A nearby point of interest — port, power plant, or tide station */
data class NearbyLandmark(
    val id: String,
    val name: String,
    val kind: LandmarkKind,
    val latitude: Double,
    val longitude: Double,
    val distanceKm: Int = 0,
    val distanceMeters: Double = 0.0,
    val tideStation: TideStation? = null,
) {
    /**
     * The when is exhaustive, so adding a LandmarkKind fails to compile until it gets a label
     * here.
     */
    val kindLabel: String get() = when (kind) {
        LandmarkKind.PORT      -> "港口码头"
        LandmarkKind.POWER_PLANT -> "电厂"
        LandmarkKind.STATION   -> "潮汐站"
    }
}
