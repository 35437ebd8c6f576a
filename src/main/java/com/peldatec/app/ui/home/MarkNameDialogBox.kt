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

/** 钓点名称弹窗输入框底，内容为空时显示占位「请输入钓点名称」 */
internal fun MarkNameDialogBox(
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
        // The placeholder shows only while the name is empty; one typed character hides it. At s =
        // 1.5 its font is 24sp and the corner radius 15dp.
        if (nameState.value.isEmpty()) {
            Text(
                text = "请输入钓点名称",
                color = TideTextSecondary,
                fontSize = (16f * s).sp,
            )
        }
        // The inner content is drawn after the placeholder, so it sits over it at TopStart.
        inner()
    }
}
