package com.peldatec.app.data.model

import java.util.UUID

/**
 * 自定义钓点
 */
data class FishingMark(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val latitude: Double,
    val longitude: Double
) {
    /** 转为 TideStation */
    fun toStation(): TideStation = TideStation(
        id = "mark_$id",
        name = name,
        latitude = latitude,
        longitude = longitude
    )
}
