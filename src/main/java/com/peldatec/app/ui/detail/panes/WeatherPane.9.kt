package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.WeatherHourlyItem
import com.peldatec.app.ui.theme.LocalWeatherScale
import java.util.Calendar

/** 单小时单元：「现在」用实色渐变 + 白字；其它用浅底深字。 */
@Composable
private fun HourlyCell(item: WeatherHourlyItem, isNow: Boolean, intensity: RainIntensity = RainIntensity.NONE) {
    val s = LocalWeatherScale.current
    // 渐变背景：现在 → 雨强决定颜色；非现在 → 统一浅灰
    val bg = if (isNow) currentHourGradient(intensity)
             else listOf(Color(0xFFF6F6F8), Color(0xFFF6F6F8))
    // Non-current cells pass two identical stops, so the same vertical-gradient brush yields a
    // flat fill.
    val bgBrush = Brush.verticalGradient(bg)
    val tempFg = if (isNow) Color.White else Color(0xFF29455C)
    Column(
        modifier = Modifier
            .width(hourColW(s))
            .clip(RoundedCornerShape(12.dp * s))
            .background(bgBrush)
            .padding(vertical = 10.dp * s),
        verticalArrangement = Arrangement.spacedBy(5.dp * s),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val hh = item.hour.take(2).toIntOrNull()
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val labelText = if (isNow) "现在" else item.hour
        Text(labelText, color = if (isNow) Color.White else Color(0xFF585860),
            fontSize = (13f * s).sp, fontWeight = if (isNow) FontWeight.Bold else FontWeight.Normal)
        Text(conditionEmojiFor(item.text), fontSize = (20f * s).sp)
        Text("${item.temp}°", color = tempFg,
            fontSize = (15f * s).sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 逐小时温度折线（Canvas）：浅色渐变填充 + 折线 + 小圆点 + 当前小时高亮。
 *  上下内边距、线宽与圆点尺寸都随 LocalWeatherScale 缩放。 */
@Composable
private fun HourlySparkline(
    values: List<Float>,
    rangeMin: Float,
    rangeMax: Float,
    positionBase: Int,   // 未使用
    currentIdx: Int,
    hourly: List<WeatherHourlyItem>,
    modifier: Modifier,
) {
    val s = LocalWeatherScale.current
    // X 轴坐标系（column 内容实宽对齐）
    val colWidth = hourColW(s)
    val gap = hourGap(s)
    // The draw lambda is cached and rebuilt only when one of these keys changes. hourly and
    // currentIdx are keys because they decide which dot gets highlighted.
    val onDraw = remember(values, rangeMin, rangeMax, s, colWidth, gap, hourly, currentIdx) {
        val fn: DrawScope.() -> Unit = drawScope@{
            val h = size.height
            // 顶部/底部 padding 按 scale 缩放。
            val topPadPx = (4.dp * s).toPx()
            val bottomPadPx = (4.dp * s).toPx()
            val colPx = colWidth.toPx()
            val gapPx = gap.toPx()
            // A line needs at least two points, so an empty or single-value series draws nothing.
            // The pixel values above are still computed first.
            if (values.size < 2) return@drawScope

            // 填充区域：从底边沿折线围到最后一点再回到底边
            val fill = Path().apply {
                // The fill starts on the bottom edge below the first point and ends on the bottom
                // edge below the last. close() then runs back along the bottom edge.
                moveTo(xPos(colPx, gapPx, 0), h)
                lineTo(xPos(colPx, gapPx, 0), yPos(topPadPx, h, bottomPadPx, rangeMin, rangeMax, values[0]))
                for (i in 1 until values.size) lineTo(xPos(colPx, gapPx, i), yPos(topPadPx, h, bottomPadPx, rangeMin, rangeMax, values[i]))
                lineTo(xPos(colPx, gapPx, values.size - 1), h)
                close()
            }
            drawPath(
                path = fill,
                brush = Brush.verticalGradient(
                    listOf(
                        Color(0xFF59ADE2).copy(alpha = 0.15f),
                        Color(0xFF59ADE2).copy(alpha = 0.02f),
                    ),
                    startY = 0f, endY = h,
                ),
            )
            // 折线
            val line = Path().apply {
                moveTo(xPos(colPx, gapPx, 0), yPos(topPadPx, h, bottomPadPx, rangeMin, rangeMax, values[0]))
                for (i in 1 until values.size) lineTo(xPos(colPx, gapPx, i), yPos(topPadPx, h, bottomPadPx, rangeMin, rangeMax, values[i]))
            }
            drawPath(
                line,
                color = Color(0xFF59ADE2),
                style = Stroke(width = (2.dp * s).toPx(), join = StrokeJoin.Round),
            )
            // 圆点（普通 2.dp；当前小时 3.dp + 白圈）
            values.forEachIndexed { i, value ->
                val cx = xPos(colPx, gapPx, i)
                val cy = yPos(topPadPx, h, bottomPadPx, rangeMin, rangeMax, value)
                // currentIdx is compared with the first two characters of the hour label parsed as
                // a number, so it must be an hour of day, not a list index. A label that does not
                // parse is never current. hourly must hold at least values.size items, or this
                // lookup fails.
                val isCur = hourly[i].hour.take(2).toIntOrNull() == currentIdx
                drawCircle(
                    color = Color(0xFF59ADE2),
                    radius = ((if (isCur) 3.dp else 2.dp) * s).toPx(),
                    center = Offset(cx, cy),
                )
                if (isCur) {
                    // The white stroke is 1.5dp wide on a 1.5dp radius, so it covers 0.75dp to
                    // 2.25dp from the centre. A blue rim of the 3dp dot stays visible outside it.
                    drawCircle(
                        color = Color.White,
                        radius = (1.5f.dp * s).toPx(),
                        center = Offset(cx, cy),
                        style = Stroke(width = (1.5f.dp * s).toPx()),
                    )
                }
            }
        }
        fn
    }
    Canvas(modifier = modifier, onDraw = onDraw)
}
