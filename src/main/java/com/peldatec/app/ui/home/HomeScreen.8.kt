package com.peldatec.app.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.LandmarkKind
import com.peldatec.app.data.model.NearbyLandmark
import com.peldatec.app.ui.theme.LocalWeatherScale

/** iOS 系统蓝 */
private val iOSBlue = Color(0xFF007AFF)

@Composable
fun MapPinIcon(color: Color, size: Dp = 18.dp) {
    val s = LocalWeatherScale.current
    // The canvas size is multiplied by the weather scale, so 18dp at s = 1.2 draws at 21.6dp.
    Canvas(modifier = Modifier.size(size * s)) {
        // 单一缩放系数 — 24 是基准坐标系 (viewBox 24×24)
        val k = this.size.width / 24f
        // Coordinates are in the 24×24 box: the top is at (12,2) and the tip at (12,22). With a
        // 48px canvas, k = 2 and the tip lands at (24,44).
        val pin = Path().apply {
            moveTo(12f * k, 2f * k)
            cubicTo(8.13f * k, 2f * k, 5f * k, 5.13f * k, 5f * k, 9f * k)
            cubicTo(5f * k, 14.25f * k, 12f * k, 22f * k, 12f * k, 22f * k)
            cubicTo(12f * k, 22f * k, 19f * k, 14.25f * k, 19f * k, 9f * k)
            cubicTo(19f * k, 5.13f * k, 15.87f * k, 2f * k, 12f * k, 2f * k)
            close()
        }
        // 填充 (浅色)
        drawPath(pin, color.copy(alpha = 0.10f), style = Fill)
        // 描边
        drawPath(
            pin, color,
            style = Stroke(width = 1.6f * k, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        // 内小圆 (r=2.5) 描边 + 浅填充
        drawCircle(
            color = color.copy(alpha = 0.15f), radius = 2.5f * k,
            center = Offset(12f * k, 9f * k), style = Fill,
        )
        // Drawn after the light fill so the outline sits on top of it, on the same centre.
        drawCircle(
            color = color, radius = 2.5f * k,
            center = Offset(12f * k, 9f * k),
            style = Stroke(width = 1.4f * k),
        )
    }
}

/**
 * 卡片语义: 驿站 / 电厂 / 港口.
 * 每行用对应 kind 的颜色区分图钉图标.
 */
@Composable
private fun NearbyLandmarkCard(
    landmark: NearbyLandmark,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalWeatherScale.current
    // There is no else branch, so each kind needs its own colour here.
    val accent = when (landmark.kind) {
        LandmarkKind.PORT        -> Color(0xFF147D94)
        LandmarkKind.POWER_PLANT -> Color(0xFFD92626)
        LandmarkKind.STATION     -> iOSBlue
    }
    // isSelected is true only for stations.
    StationCard(
        iconBg      = accent.copy(alpha = 0.12f),
        iconContent = { MapPinIcon(accent, 18.dp) },
        name        = landmark.name,
        meta        = "${landmark.kindLabel} · ${landmark.distanceKm} 公里",
        isSelected  = landmark.kind == LandmarkKind.STATION,  // 只驿站高亮
        onClick     = onClick,
        modifier    = modifier,
    )
}

@Composable
private fun AddMarkButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalWeatherScale.current
    val stroke = iOSBlue.copy(alpha = 0.28f)
    val corner = (16 * s).dp
    // 虚线边框: 淡蓝色 + 等长虚线
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(corner))
            .background(Color.White)
            .drawBehind {
                // Dash and gap are both 5dp × s, so the pattern scales with the stroke.
                val pathEffect = PathEffect.dashPathEffect(
                    intervals = floatArrayOf(5f * s.dp.toPx(), 5f * s.dp.toPx()),
                    phase = 0f,
                )
                // Uses the same corner radius as the clip so the dashes follow the clipped shape.
                // The stroke is centred on the edge, so its outer half is cut by that clip.
                drawRoundRect(
                    color     = stroke,
                    style     = Stroke(width = 1.5f * s.dp.toPx(), pathEffect = pathEffect),
                    cornerRadius = CornerRadius(corner.toPx(), corner.toPx()),
                )
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = (14 * s).dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "添加收藏钓点",
            color = iOSBlue,
            fontSize = (15f * s).sp,
        )
    }
}

/**
 * First match wins, so order matters: "雷" precedes "雨" so any thunder text gets 🌧, "大雨"/"暴雨"
 * precede plain "雨", and "多云" precedes "云" so it gets ⛅, not 🌥. Empty or unmatched text gets 🌤.
 */
private fun conditionEmojiFor(t: String): String = when {
    t.contains("雷") -> "🌧"
    t.contains("大雨") || t.contains("暴雨") -> "🌧"
    t.contains("雨")  -> "🌦"
    t.contains("雪")  -> "🌨"
    t.contains("雾") || t.contains("霾") -> "🌫"
    t.contains("晴")  -> "☀️"
    t.contains("多云") -> "⛅"
    t.contains("云")  -> "🌥"
    t.contains("阴")  -> "☁️"
    else -> "🌤"
}
