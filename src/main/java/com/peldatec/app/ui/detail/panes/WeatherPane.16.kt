package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.WeatherDailyItem
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

// 六日预报：按行依次显示日期、白天天气、最高温与折线、最低温、夜间天气、风向风力
@Composable
private fun SixDayGrid(daily: List<WeatherDailyItem>, modifier: Modifier) {
    // Every dp and sp size below is multiplied by this scale.
    val scale = LocalWeatherScale.current
    val cardBg = Color(0xFF4E9FD4).copy(alpha = 0.07f)

    // 最高/最低温度，给折线上下各留一点空白
    val maxList = daily.map { it.tempMax.toFloat() }
    val minList = daily.map { it.tempMin.toFloat() }
    // The range spans highs and lows together so both lines fit one scale, with 2 degrees of
    // margin. For highs 28–31 and lows 20–24, maxT is 33. If daily is empty, 30 is used.
    val maxT = ((maxList + minList).maxOrNull() ?: 30f) + 2f
    // With the same example, minT is 20 - 2 = 18. If daily is empty, 0 is used.
    val minT = ((maxList + minList).minOrNull() ?: 0f) - 2f

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // 第 1 行：星期 + 日期
        DailyRow(daily, cardBg, 8.dp * scale) { item, idx ->
            val weekday = if (idx == 0) "今天" else item.weekday
            // 按 yyyy-MM-dd 取 MM/dd
            val dateShort =
                try { "${item.fxDate.substring(5, 7)}/${item.fxDate.substring(8, 10)}" } catch (_: Exception) { "" }
            // dateShort is blank when fxDate is shorter than ten characters, because substring
            // throws and the catch returns "".
            Column(horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp * scale)) {
                Text(weekday, color = Color(if (idx == 0) 0xFF4E9FD4 else 0xFF1C1C1E),
                    fontSize = (12f * scale).sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                Text(dateShort, color = TideTextSecondary, fontSize = (11f * scale).sp)
            }
        }
        // The divider's padding comes before background, so the line is inset 4dp on each side.
        Box(Modifier.fillMaxWidth().height(0.5f.dp * scale).padding(horizontal = 4.dp * scale).background(Color(0x1F3C3C43)))

        // 第 2 行：天气图标
        DailyRow(daily, cardBg, 7.dp * scale) { item, _ ->
            Text(item.iconDay, color = Color.Unspecified, fontSize = (20f * scale).sp)
        }
        Box(Modifier.fillMaxWidth().height(0.5f.dp * scale).padding(horizontal = 4.dp * scale).background(Color(0x1F3C3C43)))

        // 第 3 行：最高温 + 温度折线图
        DailyRow(daily, cardBg, 7.dp * scale) { item, _ ->
            Text("${item.tempMax}°", color = Color(0xFF29455C), fontSize = (15f * scale).sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
        }
        // The chart sits between the high and low rows and reuses maxList and minList, so each
        // point lines up with its day's column.
        DailyTempChartRow(
            daily, maxList, minList,
            maxT, minT, cardBg,
            modifier = Modifier.fillMaxWidth().height(52.dp * scale),
        )

        // 第 4 行：最低温
        DailyRow(daily, cardBg, 7.dp * scale) { item, _ ->
            Text("${item.tempMin}°", color = Color(0xFF29B89E), fontSize = (15f * scale).sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium)
        }
        Box(Modifier.fillMaxWidth().height(0.5f.dp * scale).padding(horizontal = 4.dp * scale).background(Color(0x1F3C3C43)))

        // 第 5 行：夜间天气
        DailyRow(daily, cardBg, 7.dp * scale) { item, _ ->
            Column(horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp * scale)) {
                // Unlike row 2, which uses iconDay, the night emoji is derived from textNight.
                Text(nightConditionEmojiFor(item.textNight), fontSize = (20f * scale).sp)
                Text(item.textNight, color = TideTextSecondary, fontSize = (11f * scale).sp, maxLines = 1)
            }
        }
        Box(Modifier.fillMaxWidth().height(0.5f.dp * scale).padding(horizontal = 4.dp * scale).background(Color(0x1F3C3C43)))

        // 第 6 行：风向 + 风力
        DailyRow(daily, cardBg, 7.dp * scale) { item, _ ->
            Column(horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(1.dp * scale)) {
                Text(item.windDirDay, color = TideTextSecondary, fontSize = (11f * scale).sp)
                Text("${item.windScaleDay}级", color = TideTextSecondary, fontSize = (11f * scale).sp)
            }
        }
    }
}
