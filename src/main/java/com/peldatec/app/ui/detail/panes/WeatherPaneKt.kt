package com.peldatec.app.ui.detail.panes

import androidx.compose.ui.graphics.Color

private val VipGold = Color(0xFFCC941A)
private val VipGoldBg = Color(0xFFFFEDB3)

/**
 * 根据降水类型字符串判断雨量等级
 */
private fun rainIntensityFor(text: String): RainIntensity =
    when {
        // Order matters: "强阵雨" also contains "阵雨", so heavy checks must run before the medium
        // branch.
        text.contains("雷") || text.contains("暴雨") || text.contains("大雨") || text.contains("强阵雨") ->
            RainIntensity.HEAVY
        // "小到中雨" lands here as MEDIUM since it contains "中雨".
        text.contains("中雨") || text.contains("阵雨") || text.contains("到中雨") ->
            RainIntensity.MEDIUM
        // Other text containing "雨", such as "小雨", is LIGHT.
        text.contains("雨") -> RainIntensity.LIGHT
        else -> RainIntensity.NONE
    }

/**
 * 当前时刻的渐变色，按雨量等级由浅到深
 */
private fun currentHourGradient(intensity: RainIntensity): List<Color> =
    when (intensity) {
        RainIntensity.NONE ->
            listOf(Color(0xFF59ADE2), Color(0xFF3D91C7))
        RainIntensity.LIGHT ->
            listOf(Color(0xFF6B9ECC), Color(0xFF4D80AD))
        RainIntensity.MEDIUM ->
            listOf(Color(0xFF3D6188), Color(0xFF29476E))
        RainIntensity.HEAVY ->
            listOf(Color(0xFF2A3A4E), Color(0xFF1A2535))
    }
