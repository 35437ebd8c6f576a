package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.components.SfIconChevronLeft
import com.peldatec.app.ui.components.SfIconEllipsis
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary

// Top bar with a back button, the centered title and a more button that opens the weather menu.
@Composable
private fun WeatherNavBar(
    locationName: String,
    latitude: Double,
    longitude: Double,
    isDay: Boolean,
    onNavigateToDetail: () -> Unit,
    onBackClick: () -> Unit,
    navBarAlpha: Float,
    showMenu: Boolean,
    onToggleMenu: () -> Unit,
    onDismissMenu: () -> Unit
) {
    val s = LocalWeatherScale.current
    // Background and icon color both follow navBarAlpha
    val navBg = Color(0xFFFAFAFA).copy(alpha = navBarAlpha)
    // Above half opacity the near-white background dominates, so dark text is used; otherwise
    // white stays readable over whatever shows through.
    val navIconColor = if (navBarAlpha > 0.5f) TideTextPrimary else Color.White
    // The status bar inset is added to the height and then padded off the top, so the tinted
    // background runs under the status bar while the 52dp*s content row sits below it. With s = 1
    // and a 24dp inset the box is 76dp tall.
    val topPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp * s + topPadding)
            .background(navBg)
            .padding(top = topPadding)
    ) {
        // Back button
        val backSource = remember { MutableInteractionSource() }
        // indication = null removes the press ripple; clickable precedes padding, so the start
        // inset is tappable too.
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .clickable(interactionSource = backSource, indication = null, onClick = onBackClick)
                .padding(start = 8.dp * s),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SfIconChevronLeft(navIconColor, Modifier.size(18.dp * s))
            Text("返回", color = navIconColor, fontSize = (16f * s).sp)
        }

        // Centered title
        Text(
            locationName,
            modifier = Modifier.align(Alignment.Center),
            color = navIconColor,
            fontSize = (18f * s).sp,
            fontWeight = FontWeight.SemiBold
        )

        // More button and its dropdown menu, anchored to this box
        var anchorCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
        // anchorCoords is null until the first layout pass, so the dropdown's first composition
        // receives null.
        val dotsSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .onGloballyPositioned { anchorCoords = it }
        ) {
            // clickable comes before padding, so the 12dp*s padding counts as tap area: 20 + 2 ×
            // 12 gives a 44dp*s target at s = 1.
            Box(
                modifier = Modifier
                    .clickable(interactionSource = dotsSource, indication = null, onClick = onToggleMenu)
                    .padding(12.dp * s)
            ) {
                SfIconEllipsis(navIconColor, Modifier.size(20.dp * s), 20.dp * s)
            }

            WeatherMenuDropdown(
                showMenu,
                anchorCoords,
                locationName,
                latitude,
                longitude,
                isDay,
                onNavigateToDetail,
                onDismissMenu
            )
        }
    }
}
