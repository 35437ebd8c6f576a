package com.peldatec.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.TideTextSecondary

/**
 * Bottom padding (24dp*s) is three times the top (8dp*s), leaving more room below the centred hint
 * than above it.
 */
@Composable
private fun LazyItemScope.tideHintItem(s: Float) {
    // The font size scales with s, so s = 1.5 gives 19.5sp.
    Text(
        text = "显示当前位置附近的潮点和潮汐站",
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 18.dp * s, top = 8.dp * s, end = 18.dp * s, bottom = 24.dp * s),
        color = TideTextSecondary,
        fontSize = (13f * s).sp,
        textAlign = TextAlign.Center,
    )
}
