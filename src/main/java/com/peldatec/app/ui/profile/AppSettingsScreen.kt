/*
 * Builds the app settings page as a scaled column: a top bar with a back button and centered
 * title, a display section with a large-font switch, and a cache section with a clear button. The
 * switch state comes from the view model's largeFont flow, and each toggle is sent back through
 * setLargeFont. The clear button calls clearCache with the current context, then raises a local
 * flag. That flag turns the button into a green confirmation label for 1.5 seconds before it
 * reverts.
 */
package com.peldatec.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.ui.components.SfIconChevronLeft
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBlue
import kotlinx.coroutines.delay

@Composable
fun AppSettingsScreen(
    onBack: () -> Unit,
    vm: AppSettingsViewModel = hiltViewModel()
) {
    // Every size and font size below is multiplied by this factor, so with s = 1.2 the 52.dp bar
    // becomes 62.4.dp and the 17sp title becomes 20.4sp.
    val s = LocalWeatherScale.current
    // The switch reads only this collected value and keeps no local copy, so a toggle appears on
    // screen only once the view model's flow emits the new value.
    val largeFont by vm.largeFont.collectAsState()
    // This context is captured here because the clear button's click handler needs it and runs
    // outside composition.
    val ctx = LocalContext.current
    // Kept with remember rather than rememberSaveable, so a pending confirmation is lost if the
    // screen is recreated.
    var showCacheToast by remember { mutableStateOf(false) }

    // Keyed on the flag, so setting it true starts the 1500 ms timer and resetting it to false
    // relaunches the effect, which then does nothing. A second tap while the flag is already true
    // does not change the key, so the timer is not extended.
    LaunchedEffect(showCacheToast) {
        if (showCacheToast) { delay(1500); showCacheToast = false }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF2F2F7)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── 导航栏 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFAFAFA))
                .statusBarsPadding()
                .height(52.dp * s)
        ) {
            // The back button sits at the start edge in its own row, while the title is aligned to
            // the Box center, so the title stays centered whatever the button's width.
            Row(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 4.dp * s),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    SfIconChevronLeft(TideBlue, Modifier.size(18.dp * s), 18.dp * s)
                }
            }
            Text(
                text = "设置",
                modifier = Modifier.align(Alignment.Center),
                fontSize = (17f * s).sp,
                fontWeight = FontWeight.SemiBold
            )
            // A hairline divider at the bottom of the bar; its 0.5.dp height is not multiplied by
            // s.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(Color(0xFFE5E5EA))
            )
        }

        Spacer(Modifier.height(28.dp * s))

        // ── 显示设置 ──
        Text(
            "显示",
            modifier = Modifier.padding(horizontal = 16.dp * s, vertical = 6.dp * s),
            color = Color(0xFF6D6D72),
            fontSize = (13f * s).sp
        )
        // Zero elevation keeps the card flat, so only the white fill separates it from the grey
        // page background.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp * s),
            shape = RoundedCornerShape(12.dp * s),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp * s, vertical = 14.dp * s),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("加大字号", color = Color(0xFF1C1C1E), fontSize = (17f * s).sp)
                // Each toggle forwards the requested value straight to the view model.
                Switch(
                    checked = largeFont,
                    onCheckedChange = { vm.setLargeFont(it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Color(0xFF34C759)
                    )
                )
            }
        }

        Spacer(Modifier.height(28.dp * s))

        // ── 缓存 ──
        Text(
            "缓存",
            modifier = Modifier.padding(horizontal = 16.dp * s, vertical = 6.dp * s),
            color = Color(0xFF6D6D72),
            fontSize = (13f * s).sp
        )
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp * s),
            shape = RoundedCornerShape(12.dp * s),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            // A Box is used instead of a Row: the label sits at the top-start corner and the
            // button is pinned to the center of the end edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp * s, vertical = 14.dp * s)
            ) {
                Text("清除缓存", color = Color(0xFF1C1C1E), fontSize = (17f * s).sp)
                // The flag is set right after clearCache returns, without checking any result, so
                // the confirmation always shows after a tap.
                TextButton(
                    onClick = {
                        vm.clearCache(ctx)
                        showCacheToast = true
                    },
                    modifier = Modifier.align(Alignment.CenterEnd)
                ) {
                    // While the flag is true, the label reads as cleared in green; when the effect
                    // resets the flag, it returns to the TideBlue clear label.
                    Text(
                        if (showCacheToast) "已清除" else "清除",
                        color = if (showCacheToast) Color(0xFF34C759) else TideBlue,
                        fontSize = (15f * s).sp
                    )
                }
            }
        }
    }
}
