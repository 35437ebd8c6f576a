package com.peldatec.app.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** List item holding the add-mark button. */
internal class AddMarkItem(private val onAddMarkClick: () -> Unit, private val scale: Float) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Same scaled padding as the favorite cards, e.g. scale 1 gives 14dp by 4dp.
        AddMarkButton(onAddMarkClick, Modifier.padding(horizontal = (14f * scale).dp, vertical = (4f * scale).dp))
    }
}
