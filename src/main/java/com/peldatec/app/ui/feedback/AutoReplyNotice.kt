package com.peldatec.app.ui.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.TideTextSecondary

/**
 * Every dp and sp is multiplied by s, so s = 1.5 turns the 20dp margin into 30dp.
 */
class AutoReplyNotice(private val s: Float) : @Composable LazyItemScope.() -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        // Order matters: outer padding stays outside the grey box, clip must precede background to
        // round it, and inner padding insets the text.
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp * s, vertical = 20.dp * s).clip(RoundedCornerShape(12.dp * s)).background(Color(0xFFF2F2F7)).padding(12.dp * s),
            contentAlignment = Alignment.Center
        ) {
            Text("客服将在工作时间内回复您", color = TideTextSecondary, fontSize = 13.sp * s)
        }
    }
}
