/*
 * Holds a station's fixed coordinates and computes the great-circle distance in meters from them
 * to a given point, using the haversine formula on a sphere.
 */
package com.peldatec.app.data.model

import kotlin.math.pow

/**
 * 潮汐站（港口）数据类
 *
 * - id: 站点ID
 * - name: 站点名称
 * - region: 所属区域
 * - latitude/longitude: 地理坐标，用于距离计算
 * - isDynamic: 标记是否为动态生成的站点
 */
data class TideStation(
    val id: String,
    val name: String,
    val region: String = "",
    val latitude: Double,
    val longitude: Double,
    val distanceKm: Int = 0,
    val isDynamic: Boolean = false
) {
    /**
     * 计算到另一地点的距离（米）
     * 使用 Haversine 公式
     */
    fun distanceMeters(lat: Double, lon: Double): Double {
        val r = 6371000.0 // 地球半径（米）
        // Degree differences become radians, since the Math trig functions take radians.
        val dLat = (lat - latitude) * Math.PI / 180
        val dLon = (lon - longitude) * Math.PI / 180
        val a = Math.sin(dLat / 2).pow(2) +
            Math.cos(latitude * Math.PI / 180) * Math.cos(lat * Math.PI / 180) *
            Math.sin(dLon / 2).pow(2)
        // The atan2 form of the central angle stays accurate when a is near 0 or 1.
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        // For example, points one degree of latitude apart give c ≈ 0.01745, so about 111,195 m.
        return r * c
    }
}
