package com.peldatec.app.data.model

/** 潮汐类型信息 */
data class TideTypeInfo(
    val tideType: String = "",
    val activity: String = "",
    val moonPhase: String = "",
    val totalTideScore: Int = 0,
    val tideScore: Int? = null,
    val activityScore: Int? = null,
    val moonAge: Double? = null
)
