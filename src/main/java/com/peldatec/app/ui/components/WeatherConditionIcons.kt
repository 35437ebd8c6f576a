/*
 * Chooses a weather icon by searching the description for Chinese keywords and tints it by the day
 * or night flag. Matching is by substring, so one description can fit several branches, and the
 * order of the checks decides which icon is shown.
 */
package com.peldatec.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 天气状况图标颜色（日间蓝色） */
private val WeatherIconColor = Color(0xFF59ADE2)
/** 夜间天气图标颜色（略冷淡的蓝灰色） */
private val WeatherIconNight = Color(0xFF8EB9D6)

/** 根据 isNight 返回对应色 */
private fun weatherIconColor(isNight: Boolean): Color =
    if (isNight) WeatherIconNight else WeatherIconColor

/**
 * 天气状况图标。传入天气描述 + 昼夜标志，自动映射到 SF Symbol。
 *
 * @param text 天气描述文本（如"晴""多云"）
 * @param isNight 是否夜间
 * @param modifier 外层 Modifier
 * @param size 图标大小，默认 20dp
 */
@Composable
fun WeatherConditionIcon(
    text: String,
    isNight: Boolean = false,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
) {
    // Only the tint depends on isNight; the icon choice uses it just for clear or unmatched text.
    val iconColor = weatherIconColor(isNight)
    when {
        text.contains("雷") -> SfIconWeatherBolt(iconColor, modifier, size)
        // Must come before the general 雨 check, because 大雨 and 暴雨 both contain 雨.
        text.contains("大雨") || text.contains("暴雨") -> SfIconWeatherHeavyRain(iconColor, modifier, size)
        text.contains("雨") -> SfIconWeatherRain(iconColor, modifier, size)
        text.contains("雪") -> SfIconWeatherSnow(iconColor, modifier, size)
        text.contains("雾") || text.contains("霾") || text.contains("尘") -> SfIconWeatherFog(iconColor, modifier, size)
        text.contains("晴") -> {
            if (isNight) SfIconWeatherMoon(iconColor, modifier, size)
            else SfIconWeatherSun(iconColor, modifier, size)
        }
        // Comes before the 阴 check, so 阴转多云 shows the cloud-and-sun icon.
        text.contains("多云") -> SfIconWeatherCloudSun(iconColor, modifier, size)
        // Text containing both 云 and 阴 without 多云 falls through to the plain cloud icon below.
        text.contains("云") && !text.contains("阴") -> SfIconWeatherCloudSun(iconColor, modifier, size)
        text.contains("阴") -> SfIconWeatherCloud(iconColor, modifier, size)
        else -> if (isNight) SfIconWeatherMoon(iconColor, modifier, size)
                 else SfIconWeatherSun(iconColor, modifier, size)
    }
}
