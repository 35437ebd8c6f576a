package com.peldatec.app.data.model

/** 潮汐事件（高潮/低潮） */
data class TideEvent(
    val time: String,
    val height: Double,
    val isHighTide: Boolean
)
