package com.peldatec.app.ui.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun DeleteIconContent(scale: Float) {
    // Screen readers announce the content description. The red tint is fixed rather than taken
    // from the theme.
    Icon(
        Icons.Filled.Delete,
        contentDescription = "删除",
        modifier = Modifier.size((scale * 20).dp),
        tint = Color(0xFFFF3B30)
    )
}
