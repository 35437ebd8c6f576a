package com.peldatec.app.ui.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The 17sp base size is multiplied by s; for example, s = 1.2 gives 20.4sp.
 */
@Composable
fun homeScreenTitle(s: Float) {
    Text(
        text = "嗨潮汐",
        fontSize = 17.sp * s,
        fontWeight = FontWeight.SemiBold,
    )
}
