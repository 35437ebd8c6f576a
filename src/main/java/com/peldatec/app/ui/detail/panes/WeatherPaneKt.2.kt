package com.peldatec.app.ui.detail.panes

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.WeatherDailyItem
import com.peldatec.app.data.model.WeatherHourlyItem
import com.peldatec.app.data.model.WeatherNowResponse
import com.peldatec.app.ui.theme.LocalWeatherScale

/** Hero 卡片：温度、天气描述、摘要、Badge 以及雨滴和闪电特效 */
@Composable
private fun WeatherHero(
    w: WeatherNowResponse,
    hourly: List<WeatherHourlyItem>,
    daily: List<WeatherDailyItem>,
    headerPad: Dp,
    rainEnabled: Boolean = true,
) {
    val scale = LocalWeatherScale.current
    // 浅色渐变背景，不随明暗模式切换
    val heroGradient = Brush.linearGradient(
        0f to Color(0xFF3D91C7),
        0.3f to Color(0xFF59ADE2),
        0.58f to Color(0xFF8CC9F0),
        0.82f to Color(0xFFC7E6F5),
        1f to Color(0xFFEBF7FC),
        start = Offset.Zero, end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
    )

    // 使用当前整点小时的天气数据
    val curHour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
    // Matches the hourly item whose first two characters parse to the current hour of day (0–23),
    // e.g. "09:00" gives 9. When nothing matches, the hero falls back to the values from w.
    val curHourly = hourly.firstOrNull { it.hour.take(2).toIntOrNull() == curHour }
    val heroTemp = curHourly?.temp ?: w.temp
    // A blank hourly description falls through to w.text, then to "--", and rainIntensityFor
    // receives the same string.
    val heroWeather = curHourly?.text?.takeIf { it.isNotBlank() }
        ?: w.text.takeIf { it.isNotBlank() } ?: "--"

    // 按天气描述判定降雨强度，暗层透明度随强度渐变
    // rainEnabled 为 false 时不改变暗层透明度，只是不渲染雨滴或闪电特效
    val intensity = rainIntensityFor(heroWeather)
    val rainTargetAlpha = when (intensity) {
        RainIntensity.NONE -> 0f
        RainIntensity.LIGHT -> 0.45f
        RainIntensity.MEDIUM -> 0.70f
        RainIntensity.HEAVY -> 1.0f
    }
    // The dark layer fades over 1500 ms whenever the intensity changes. rainEnabled does not
    // affect this value.
    val rainAlphaAnim by animateFloatAsState(rainTargetAlpha, tween(1500), 0f, label = "heroRainDark")

    // Hero 渐变区块
    Box(modifier = Modifier.fillMaxWidth().background(heroGradient)) {
        // 雨天暗层（暗度随强度渐变）
        if (rainAlphaAnim > 0f) {
            // Once the fade reaches 0, the overlay is removed instead of being drawn fully
            // transparent.
            Box(modifier = Modifier.matchParentSize().background(Color(0xFF1A2A3E).copy(alpha = rainAlphaAnim)))
        }

        // Example top padding: with headerPad 24dp and scale 1, it is 24 + 52 + 8 = 84dp.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp * scale).padding(top = headerPad + 52.dp * scale + 8.dp * scale, bottom = 72.dp * scale),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(0.dp), horizontalAlignment = Alignment.Start) {
                // 温度大字体
                Text(
                    "${heroTemp}°", style = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = (72 * scale).sp, fontWeight = FontWeight.Thin, letterSpacing = (-3f * scale).sp, lineHeight = (72 * scale).sp)
                )
                // 天气描述（温度正下方，简洁显示不加 Icon）
                Text(heroWeather, modifier = Modifier.padding(top = 2.dp * scale), color = Color.White.copy(alpha = 0.95f), fontSize = (18 * scale).sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp * scale))

                // 一句话摘要
                val summary = buildSummary(w, hourly, daily)
                // A blank summary adds no Text, so only the 6dp spacer remains.
                if (summary.isNotBlank()) {
                    Text(summary, color = Color.White.copy(alpha = 0.65f), fontSize = (13 * scale).sp)
                }
            }

            // 右侧 Badge 列
            Column(verticalArrangement = Arrangement.spacedBy(6.dp * scale), horizontalAlignment = Alignment.End) {
                HeroBadge("🌡", "体感 ${w.feelsLike}°")
                HeroBadge(currentUvEmoji(hourly, daily), "紫外线 ${uvLevelText(hourly, daily)}")
                // Equal or inverted values hide the badge. A max of 30 and a min of 22 shows "温差
                // 8°".
                if (w.tempMax > w.tempMin) {
                    HeroBadge("↕", "温差 ${w.tempMax - w.tempMin}°")
                }
            }
        }

        // 雨滴粒子层
        if (rainEnabled && intensity != RainIntensity.NONE) {
            // Drawn after the Row, so the particles sit above the text. HeroWave comes last and
            // stays on top of both.
            RainParticleLayer(intensity, Modifier.matchParentSize())
        }
        // 闪电层（暴雨场景）
        if (rainEnabled && intensity == RainIntensity.HEAVY) {
            // Lightning appears only for HEAVY rain, and only when rainEnabled is true.
            LightningLayer(Modifier.matchParentSize())
        }

        // Hero 底部过渡波浪
        HeroWave(Modifier.align(Alignment.BottomCenter).fillMaxWidth())
    }
}
