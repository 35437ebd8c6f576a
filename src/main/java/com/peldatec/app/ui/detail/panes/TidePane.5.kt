package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale
import java.util.Calendar

@Composable
private fun MonthGrid(
    year: Int,
    month: Int,
    selectedYear: Int,
    selectedMonth: Int,
    today: Calendar,
    color: Color,
    onDayClick: (Int) -> Unit
) {
    val scale = LocalWeatherScale.current
    // Recomputed only when year or month changes; other parameters are read on that build only.
    val days = remember(year, month) { buildCalendarDays(year, month, today) }
    // Sunday-first labels, seven of them, matching the chunks of seven days below.
    val weekDays = listOf("日", "一", "二", "三", "四", "五", "六")

    // Every size and font is multiplied by scale, e.g. scale 1.5 gives 24dp padding.
    val cellPadding = 16.dp * scale
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = cellPadding),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "${year}年${month + 1}月",
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp * scale),
            fontSize = (17f * scale).sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
        // 星期行（标题色固定深灰，不受主题影响）
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
        ) {
            weekDays.forEach { d ->
                val clr: Color = Color.Black.copy(alpha = 0.4f)
                Text(
                    text = d,
                    modifier = Modifier.weight(1f).padding(bottom = 8.dp * scale),
                    color = clr, fontSize = (13f * scale).sp, textAlign = TextAlign.Center
                )
            }
        }
        // 日期行
        days.chunked(7).forEach { week ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                // Equal weight per cell, same as the header labels, so day columns line up under
                // their weekday.
                week.forEach { day ->
                    CalDayCell(day, selectedYear, selectedMonth, color, onDayClick,
                        Modifier.weight(1f).height(44.dp * scale))
                }
            }
        }
    }
}
