package com.peldatec.app.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val iOSBlue = Color(0xFF007AFF)

/**
 * Receives the permission outcome. On grant, location is requested before weather is loaded. On
 * denial nothing is loaded here and only a snackbar is shown.
 */
private fun onLocationPermissionResult(
    model: HomeViewModel,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    granted: Boolean,
) {
    if (granted) {
        model.locationService.requestLocation()
        model.loadWeatherIfNeeded()
    } else {
        // showSnackbar suspends until the snackbar is dismissed, so it runs in a coroutine
        // launched on the caller's scope.
        scope.launch {
            snackbarHostState.showSnackbar("未授权定位，将使用默认城市")
        }
    }
}
@Composable
private fun VipBanner(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every dp and sp size below is multiplied by this scale, so the whole banner grows with it.
    val scale = LocalWeatherScale.current
    val shape = RoundedCornerShape(40.dp * scale)
    // The ambient shadow is transparent, so only the faint spot shadow shows.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 2.dp * scale,
                    shape = shape,
                    ambientColor = Color.Transparent,
                    spotColor = Color.Black.copy(alpha = 0.04f),
                )
                .background(Color.White, shape)
                .border(1.dp * scale, Color.Black.copy(alpha = 0.06f), shape)
                .padding(horizontal = 16.dp * scale, vertical = 12.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Crown icon drawn on a 28 x 24 grid
        Canvas(modifier = Modifier.size(width = 28.dp * scale, height = 22.dp * scale)) {
            // The grid is 24 units tall but the canvas is only 22 high, so y values are squeezed.
            // At scale 1, grid y 19 lands at 19 × 22/24 ≈ 17.4 dp.
            val sx = size.width / 28f
            val sy = size.height / 24f
            // Stroke width follows sx only, giving 1.8 dp at scale 1.
            val stroke = Stroke(
                width = 1.8f * sx,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            val tint = Color(0xFF1C1C1E)
            // The base runs from x 3 to 25, past the crown's feet at 5 and 23.
            drawLine(
                color = tint,
                start = Offset(3f * sx, 19f * sy),
                end = Offset(25f * sx, 19f * sy),
                strokeWidth = stroke.width,
                cap = StrokeCap.Round,
            )
            // The path is left open because the base line above closes the bottom.
            val path = Path().apply {
                moveTo(5f * sx, 19f * sy)
                lineTo(3f * sx, 8f * sy)
                lineTo(9f * sx, 13f * sy)
                lineTo(14f * sx, 4f * sy)
                lineTo(19f * sx, 13f * sy)
                lineTo(25f * sx, 8f * sy)
                lineTo(23f * sx, 19f * sy)
            }
            drawPath(path = path, color = tint, style = stroke)
        }

        Spacer(Modifier.width(12.dp * scale))

        // weight(1f) takes the leftover width, which pushes the button to the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "嗨潮汐 VIP",
                color = TideTextPrimary,
                fontSize = (15f * scale).sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "无广告 · 精准预报 · 鱼情分析",
                color = TideTextSecondary,
                fontSize = (13f * scale).sp,
            )
        }

        Spacer(Modifier.width(8.dp * scale))

        Button(
            onClick = onClick,
            shape = RoundedCornerShape(20.dp * scale),
            colors = ButtonDefaults.buttonColors(containerColor = iOSBlue),
            contentPadding = PaddingValues(horizontal = 16.dp * scale, vertical = 8.dp * scale),
        ) {
            Text(
                text = "免费试用",
                color = Color.White,
                fontSize = (13f * scale).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
