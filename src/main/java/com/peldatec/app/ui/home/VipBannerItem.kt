package com.peldatec.app.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * No top padding is applied. Sides and bottom are each 14dp scaled by s.
 */
@Composable
private fun LazyItemScope.vipBannerItem(s: Float, onVipClick: () -> Unit) {
    VipBanner(
        onClick = onVipClick,
        modifier = Modifier.padding(start = 14.dp * s, end = 14.dp * s, bottom = 14.dp * s),
    )
}
