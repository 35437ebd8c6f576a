package com.peldatec.app.data.model

// ====== API Response Models ======

/** 潮汐数据点 */
data class TidePoint(
    val minutes: Int = 0,
    val height: Double = 0.0,
    val speed: Double = 0.0
)
