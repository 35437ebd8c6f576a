package com.peldatec.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** “展开/收起” label reflecting [favExpanded]. */
internal class FavoriteToggleLabel(private val scale: Float, private val favExpanded: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // The label names what a tap will do: collapse while expanded, expand while collapsed.
        // Font size scales with scale.
        Text(if (favExpanded.value) "收起" else "展开", color = iOSBlue, fontSize = (13f * scale).sp)
    }
}
