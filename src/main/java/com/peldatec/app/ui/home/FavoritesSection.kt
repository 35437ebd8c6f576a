package com.peldatec.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** “我的收藏” section header with the expand toggle. */
internal class FavoritesSection(private val favExpanded: MutableState<Boolean>, private val scale: Float) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionHeader("我的收藏") {
            // The header's trailing slot gets the toggle with the same state and scale passed in.
            FavoriteToggleButton(favExpanded, scale)()
        }
    }
}
