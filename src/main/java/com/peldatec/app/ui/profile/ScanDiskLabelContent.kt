package com.peldatec.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.ScanDiskLabelContent(scale: Float) {
    // No color is set, so the surrounding default text color applies.
    Text("扫描磁盘", fontSize = (scale * 14).sp)
}
