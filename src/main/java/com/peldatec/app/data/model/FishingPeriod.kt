package com.peldatec.app.data.model

/**
 * 钓鱼时段（大小时段）
 * peak 为峰值时间
 */
data class FishingPeriod(
    val start: String,
    val end: String,
    val peak: String? = null,
    val isMajor: Boolean = true
)
