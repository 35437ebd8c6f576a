package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun IosMenuRow(
    text: String,
    trailing: @Composable () -> Unit,
    scale: Float,
    onClick: () -> Unit,
) {
    // iOS 风格菜单行：整行可点击，按下时底色 #D1D1D6；行高 44dp 按比例缩放。
    val src = remember { MutableInteractionSource() }
    // The same source is passed to clickable below, so this state follows touches on the row; with
    // indication null, this background change is the only press feedback.
    val pressed by src.collectIsPressedAsState()
    // Background and clickable come before padding, so the press colour and the tap area cover the
    // full row width, padding included.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp * scale)
            .background(if (pressed) Color(0xFFD1D1D6) else Color.Transparent)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp * scale),
    ) {
        // Scale 1.2 gives 20.4sp text in a 52.8dp row.
        Text(
            text = text,
            modifier = Modifier.align(Alignment.CenterStart),
            color = Color(0xFF1C1C1E),
            fontSize = (17f * scale).sp,
        )
        // Box reserves no space between children, so long text can run under the trailing content.
        Box(modifier = Modifier.align(Alignment.CenterEnd)) { trailing() }
    }
}

@Composable
private fun IosMenuDivider(scale: Float) {
    // 细分隔线：高 1/3 dp，黑色 12% 不透明度。
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height((1f / 3f).dp)
            .background(Color.Black.copy(alpha = 0.12f)),
    )
}
