package com.peldatec.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.TideTextSecondary

/** 重命名弹窗输入框底（样式同「钓点名称」），占位为「请输入钓点名称」 */
internal fun RenameMarkDialogBox(
    s: Float,
    nameState: MutableState<String>,
): @Composable (@Composable () -> Unit) -> Unit = { inner ->
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF2F2F7), RoundedCornerShape(10.dp * s))
            .padding(horizontal = 12.dp * s, vertical = 10.dp * s),
        contentAlignment = Alignment.TopStart,
    ) {
        // Every size scales with s: at s = 2, padding becomes 24dp by 20dp and the font 32sp. The
        // placeholder hides once the name is non-empty.
        if (nameState.value.isEmpty()) {
            Text(
                text = "请输入钓点名称",
                color = TideTextSecondary,
                fontSize = (16f * s).sp,
            )
        }
        // Drawn last, so the inner content overlays the placeholder.
        inner()
    }
}
