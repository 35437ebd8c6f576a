package com.peldatec.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.peldatec.app.ui.theme.TideBlue

@Composable
private fun RowScope.RedownloadLabelContent(scale: Float) {
    // Drawn in the theme's blue, at 13sp when scale is 1.
    Text("重新下载", color = TideBlue, fontSize = (scale * 13).sp)
}
