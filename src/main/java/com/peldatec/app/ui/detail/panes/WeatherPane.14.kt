package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary

@Composable
private fun MetricCard(
    content: @Composable () -> Unit, accent: Color, label: String, value: String, hint: String,
    modifier: Modifier,
) {
    // Every size below is multiplied by this scale, so the card grows or shrinks as a whole. For
    // example, s = 1.2 gives an 18 dp corner and 21.6 sp value text.
    val s = LocalWeatherScale.current
    val shape = RoundedCornerShape((15 * s).dp)
    // Shadow comes before clip so it is drawn outside the rounded shape. Clip comes before
    // background and border so both follow the corners. The clip also cuts off the part of the
    // accent circle offset past the top-end edge.
    Box(
        modifier = modifier
            .shadow((3 * s).dp, shape, ambientColor = Color.Black.copy(alpha = 0.02f), spotColor = Color.Black.copy(alpha = 0.04f))
            .clip(shape)
            .background(Color.White)
            .border(BorderStroke((1 * s).dp, Color.Black.copy(alpha = 0.05f)), shape)
    ) {
        // right-top decorative wash
        Box(Modifier.size((52 * s).dp).offset(x = (14 * s).dp, y = (-14 * s).dp).clip(CircleShape).background(accent.copy(alpha = 0.07f)).align(Alignment.TopEnd))
        Column(
            modifier = Modifier.padding(horizontal = (11 * s).dp, vertical = (12 * s).dp),
            verticalArrangement = Arrangement.spacedBy((6 * s).dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy((4 * s).dp), verticalAlignment = Alignment.CenterVertically) {
                // Caller-supplied icon slot, drawn left of the label with a 4·s dp gap.
                content()
                Text(label, color = Color(0xFF585860), fontSize = (12f * s).sp)
            }
            // Value and hint are cut to one line instead of wrapping.
            Text(value, color = TideTextPrimary, fontSize = (18f * s).sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(hint, color = TideTextSecondary, fontSize = (11f * s).sp, maxLines = 1)
        }
    }
}

// 湿度状态描述
private fun humidLabel(h: Int) = when { h < 40 -> "偏干"; h < 70 -> "舒适"; else -> "偏湿" }


// 天气文本→emoji
fun conditionEmojiFor(text: String) = when {
    "雷" in text -> "🌧"
    "大雨" in text || "暴雨" in text -> "🌧"
    "雨" in text -> "🌦"
    "雪" in text -> "🌨"
    "雾" in text || "霾" in text -> "🌫"
    "晴" in text -> "☀️"
    "多云" in text -> "⛅"
    "云" in text -> "🌥"
    "阴" in text -> "☁️"
    else -> "🌤"  // 未知类型兜底
}

// 夜间天气图标——月亮版。"月亮"代替"太阳"；
// 其余天气类型（雨/雪/多云/阴/雷等）照常用同一套图标。
// 未命中任何具体天气词时，默认给月亮。
private fun nightConditionEmojiFor(text: String) = when {
    "雷" in text -> "🌧"
    "大雨" in text || "暴雨" in text -> "🌧"
    "雨" in text -> "🌦"
    "雪" in text -> "🌨"
    "雾" in text || "霾" in text -> "🌫"
    "晴" in text -> "🌙"
    "多云" in text || "云" in text -> "☁️"
    "阴" in text -> "☁️"
    else -> "🌙"  // 默认月亮
}
