package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.WeatherDailyItem
import com.peldatec.app.data.model.WeatherHourlyItem
import com.peldatec.app.data.model.WeatherNowResponse
import com.peldatec.app.ui.theme.LocalWeatherScale
import java.util.Calendar

private fun buildSummary(
    w: WeatherNowResponse,
    hourly: List<WeatherHourlyItem>,
    daily: List<WeatherDailyItem>,
): String {
    // An empty string comes back only when there are no hourly items and the current text is
    // blank. If only one of them is missing, a sentence is still built.
    if (hourly.isEmpty() && w.text.isBlank()) return ""
    // These are matched as substrings of the condition text. Any text that contains one of them
    // counts as wet.
    val rainWords = setOf("雨", "雷", "雪", "冰雹")
    val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // The hour is read from the first two characters. An unreadable hour counts as 0, so it sorts
    // first and is filtered out unless the clock is in hour 0. Items earlier than the current hour
    // are dropped.
    val futureHourly = hourly
        .sortedBy { it.hour.take(2).toIntOrNull() ?: 0 }
        .filter { (it.hour.take(2).toIntOrNull() ?: 0) >= currentHour }
    val firstRain = futureHourly.firstOrNull { item -> rainWords.any { item.text.contains(it) } }
    if (firstRain == null) {
        // When no hour is wet, the first daily day text wins over the current text. "晴" is used
        // only when both of those are missing or blank.
        val noRainText = daily.firstOrNull()?.textDay ?: w.text.ifBlank { "晴" }
        // Order matters: "晴" is checked before "多云" and "阴". For example, "多云转晴" yields "今天 晴天无雨".
        return when {
            noRainText.contains("晴") -> "今天 晴天无雨"
            noRainText.contains("多云") -> "今天 多云无雨"
            noRainText.contains("阴") -> "今天 阴天无雨"
            else -> "今天 ${noRainText}无雨"
        }
    }
    // This only happens when the current hour is 0 and an unparseable hour passed the filter. The
    // raw hour string is shown instead.
    val startHour = firstRain.hour.take(2).toIntOrNull() ?: return "今天 ${firstRain.hour}有雨"
    // Extend the rain span over consecutive wet hours after the first rainy hour
    var endHour = startHour
    // The span relies on futureHourly being sorted ascending. It grows through adjacent wet items
    // and stops at the first dry one. Missing hours between items do not break it. For example,
    // wet 14 and 15 then dry 16 gives "今天 14-15点有雨".
    var started = false
    for (item in futureHourly) {
        // Unparseable hours are skipped here rather than treated as 0.
        val h = item.hour.take(2).toIntOrNull() ?: continue
        val isWet = rainWords.any { item.text.contains(it) }
        if (h < startHour) continue
        if (h == startHour) {
            started = true
            endHour = h
        } else if (started && isWet) {
            endHour = h
        } else if (started) {
            break
        }
    }
    // A single wet hour shows only its start hour, not a range.
    return if (endHour > startHour) {
        "今天 $startHour-${endHour}点有雨"
    } else {
        "今天 ${startHour}点有雨"
    }
}

private fun currentUvEmoji(hourly: List<WeatherHourlyItem>, daily: List<WeatherDailyItem>): String {
    val uv = currentUvIndex(hourly, daily)
    // These thresholds match uvLevelText up to 7, so the emoji and the text agree. Only the text
    // splits values above 7 at 10.
    return when {
        uv <= 2 -> "🌤"
        uv <= 5 -> "☀️"
        uv <= 7 -> "🌞"
        else -> "⚠️"
    }
}

private fun uvLevelText(hourly: List<WeatherHourlyItem>, daily: List<WeatherDailyItem>): String {
    val uv = currentUvIndex(hourly, daily)
    return when {
        uv <= 2 -> "低"
        uv <= 5 -> "中"
        uv <= 7 -> "高"
        uv <= 10 -> "很高"
        else -> "极高"
    }
}

private fun currentUvIndex(hourly: List<WeatherHourlyItem>, daily: List<WeatherDailyItem>): Int {
    val nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // Only an hourly item for exactly the current hour is used. An unparseable hour becomes -1,
    // which never equals a 0–23 clock hour. A negative hourly index counts as missing and falls
    // back to the first daily value, which is taken as it is. With neither, the index is 0.
    return hourly.firstOrNull { (it.hour.take(2).toIntOrNull() ?: -1) == nowHour }?.uvIndex?.takeIf { it >= 0 }
        ?: daily.firstOrNull()?.uvIndex
        ?: 0
}

@Composable
private fun HeroBadge(label: String, value: String) {
    val ws = LocalWeatherScale.current
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50.dp * ws))
            .background(Color.Black.copy(alpha = 0.12f))
            .padding(horizontal = 12.dp * ws, vertical = 5.dp * ws),
        horizontalArrangement = Arrangement.spacedBy(5.dp * ws),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 12f.sp * ws)
        Text(value, fontSize = 13f.sp * ws, color = Color.White, fontWeight = FontWeight.Normal)
    }
}

@Composable
private fun StatCard(
    label: String,
    value: String,
    unit: String,
    valueColor: Color,
    scaleFactor: Float,
    modifier: Modifier = Modifier,
) {
    val ws = LocalWeatherScale.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp * ws * scaleFactor))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
            .padding(13.dp * ws * scaleFactor),
    ) {
        Text(
            text = label,
            fontSize = 10f.sp * ws * scaleFactor,
            color = Color.Gray,
        )
        // This gap mixes the global scale and the card scale by addition. For example, ws 1 and
        // scaleFactor 1.5 give 3 + 3 = 6dp.
        Spacer(Modifier.height(3.dp * ws + 2.dp * scaleFactor))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                fontSize = 26f.sp * ws * scaleFactor,
                color = valueColor,
                fontWeight = FontWeight.Normal,
                lineHeight = 30f.sp * ws * scaleFactor,
            )
            // The unit padding follows only ws, not scaleFactor, so it stays the same across card
            // sizes.
            Text(
                text = unit,
                fontSize = 12f.sp * ws * scaleFactor,
                color = Color.Gray,
                modifier = Modifier.padding(start = 2.dp * ws, bottom = 3.dp * ws),
            )
        }
    }
}

/** 正方形图标统计卡（湿度 / 风速） */
@Composable
private fun SmallStatCard(
    icon: String,
    value: String,
    unit: String,
    subtitle: String,
    scaleFactor: Float,
    modifier: Modifier = Modifier,
) {
    val ws = LocalWeatherScale.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp * ws * scaleFactor))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
            .padding(13.dp * ws * scaleFactor),
    ) {
        Text(icon, fontSize = 20f.sp * ws * scaleFactor, lineHeight = 24f.sp * ws * scaleFactor)
        Spacer(Modifier.height(5.dp * ws + 2.dp * scaleFactor))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                fontSize = 22f.sp * ws * scaleFactor,
                color = Color.Gray,
                fontWeight = FontWeight.Normal,
                lineHeight = 26f.sp * ws * scaleFactor,
            )
            Text(
                text = unit,
                fontSize = 12f.sp * ws * scaleFactor,
                color = Color.Gray,
                modifier = Modifier.padding(start = 2.dp * ws, bottom = 3.dp * ws),
            )
        }
        Spacer(Modifier.height(2.dp * ws + 1.dp * scaleFactor))
        Text(
            text = subtitle,
            fontSize = 10f.sp * ws * scaleFactor,
            color = Color.Gray,
        )
    }
}

/** 气压 medium 尺寸：标签 + 超大数值 + hPa + 箭头 */
@Composable
private fun PressureMediumContent(
    w: WeatherNowResponse,
    trend: String?,
    scaleFactor: Float,
) {
    val ws = LocalWeatherScale.current
    Column(Modifier.fillMaxSize()) {
        Text(
            "气压",
            fontSize = 10f.sp * ws * scaleFactor,
            color = Color.Gray,
        )
        // fillMaxSize here takes the height left below the label and centres the number in it.
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            Text(
                text = weatherDisplayInt(w.pressure, "--"),
                fontSize = 42f.sp * ws * scaleFactor,
                color = Color.Gray,
                fontWeight = FontWeight.ExtraLight,
            )
            Text(
                text = "hPa",
                fontSize = 13f.sp * ws * scaleFactor,
                color = Color.Gray,
                modifier = Modifier.padding(start = 2.dp * ws, bottom = 4.dp * ws),
            )
            // The arrow appears only for a real pressure value. A null trend shows "→", and any
            // trend other than "Rising" shows "↓".
            if (weatherDisplayReal(w.pressure)) {
                Text(
                    text = trend?.let { if (it == "Rising") "↑" else "↓" } ?: "→",
                    fontSize = 14f.sp * ws * scaleFactor,
                    color = Color(0xFF81C784),
                    modifier = Modifier.padding(start = 4.dp * ws, bottom = 2.dp * ws),
                )
            }
        }
    }
}

/** 体感 serif 风格 heroEx：体感 X° / 干爽体感 */
@Composable
private fun FeelsLikeExContent(
    w: WeatherNowResponse,
    feelsLabel: String,
    scaleFactor: Float,
) {
    val ws = LocalWeatherScale.current
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceAround) {
        // When no feels-like value is available, the serif line is omitted and only the label
        // remains.
        weatherTempDisplay(w.feelsLike, halfBelowZero = true)?.let { fl ->
            Text(
                text = "体感 $fl°",
                fontSize = 36f.sp * ws * scaleFactor,
                fontFamily = FontFamily.Serif,
                lineHeight = 42f.sp * ws * scaleFactor,
                color = Color(0xFFFFCA28),
            )
        }
        Text(
            feelsLabel,
            fontSize = 14f.sp * ws * scaleFactor,
            color = Color.Gray,
            lineHeight = 20f.sp * ws * scaleFactor,
        )
    }
}

/** medium 星期条：① 02 ② 03 ● 04（今天实心） ○ 05 ○ 06 */
@Composable
private fun MediumDailyWeekRow(
    days: List<WeatherDailyItem>,
    scaleFactor: Float,
) {
    val ws = LocalWeatherScale.current
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceAround,
    ) {
        days.forEachIndexed { i, day ->
            val isToday = i == 0
            // A day counts as empty only when both temperatures are blank. The same flag is passed
            // for min and max so the two values render alike.
            val empty = day.tempMax.isBlank() && day.tempMin.isBlank()
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
                modifier = Modifier.fillMaxHeight(),
            ) {
                // The minimum is drawn above the dot and the maximum below it.
                Text(
                    text = weatherMediumTempValue(day.tempMin, empty),
                    fontSize = 10f.sp * ws * scaleFactor,
                    color = if (isToday) Color(0xFF64B5F6) else Color.Gray,
                )
                Spacer(Modifier.height(2.dp * ws + 2.dp * scaleFactor))
                Canvas(Modifier.size(6.dp * ws * scaleFactor)) {
                    if (isToday) {
                        drawCircle(Color(0xFF64B5F6))
                    } else {
                        drawCircle(Color.Gray.copy(alpha = 0.3f))
                    }
                }
                Spacer(Modifier.height(2.dp * ws + 2.dp * scaleFactor))
                Text(
                    text = weatherMediumTempValue(day.tempMax, empty),
                    fontSize = 10f.sp * ws * scaleFactor,
                    color = if (isToday) Color(0xFF64B5F6) else Color.Gray,
                )
            }
        }
    }
}

/** 数据提供商 serif 小字 pill（用于 hero 右侧数据归因） */
@Composable
private fun DataPill(label: String, scaleFactor: Float) {
    val ws = LocalWeatherScale.current
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50.dp * ws * scaleFactor))
            .background(Color.Black.copy(alpha = 0.2f))
            .padding(horizontal = 10.dp * ws * scaleFactor, vertical = 4.dp * ws * scaleFactor),
        horizontalArrangement = Arrangement.spacedBy(3.dp * ws + 1.dp * scaleFactor),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🌤", fontSize = 10f.sp * ws * scaleFactor)
        Text(
            text = label,
            fontSize = 9f.sp * ws * scaleFactor,
            fontFamily = FontFamily.Serif,
            color = Color.White.copy(alpha = 0.85f),
        )
    }
}
