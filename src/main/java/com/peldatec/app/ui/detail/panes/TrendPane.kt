package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.peldatec.app.ui.detail.DetailViewModel
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBlue

private val TrendBlue = Color(0xFF5F98CD)
private val TrendBlue82 = Color(0xD15F98CD)
private val TrendBlue45 = Color(0x735F98D0)
private val TrendBlue15 = Color(0x265F98D0)
private val TrendBlue12 = Color(0x1F5F98D0)
private val TrendBlue18 = Color(0x2E5F98D0)
private val TrendBlue09 = Color(0x175F98CD)
private val TrendBlue35 = Color(0x595F98CD)
private val GrayBlock = Color(0xFFDCE4EE)
private val Separator07 = Color(0x123C3C43)
private val Separator08 = Color(0x143C3C43)
private val Separator10 = Color(0x1A3C3C43)
private val FillGrad0 = Color(0x995A96C8)
private val FillGrad35 = Color(0x6178AFDC)
private val FillGrad70 = Color(0x2EA0CDEB)
private val PageBg = Color(0xFFFAFAFA)
private val iOSBlue = Color(0xFF007AFF)
private val WhiteDotBg = Color(0xFFF8FCFF)
private val MiniFillTop = Color(0x8D5A96C8)
private val MiniFillMid = Color(0x4D78AFDC)
private val MiniFillBot = Color(0x14A0CDEB)

private val KNOWN_NEW_MOON_SECS = 947_182_800.0
private val LUNAR_CYCLE_DAYS    = 29.53058867
private val LUNAR_CYCLE_SECS    = LUNAR_CYCLE_DAYS * 24 * 3600

@Composable
fun TrendPane(vm: DetailViewModel, onVipClick: () -> Unit) {
    val scale = LocalWeatherScale.current
    val forecast        by vm.forecast.collectAsState()
    val isTrendLoading  by vm.isTrendLoading.collectAsState()
    val fishingScore    by vm.fishingScore.collectAsState()
    val isVip           by vm.isVip.collectAsState()

    // A null forecast is treated like an empty one, so it reaches the spinner or the empty branch.
    val days = forecast?.forecast ?: emptyList()
    // VIP 全部可见；非 VIP 从索引 2 起锁定。
    val lockedFrom = if (isVip) 0 else 2

    // Stays null until a fishing score arrives.
    val todaySolScore = fishingScore?.let { computeTodaySolunarScore(it) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(8.dp * scale))

        when {
            // The spinner shows only while loading with no days yet, so existing cards stay
            // visible during a reload.
            isTrendLoading && days.isEmpty() -> {
                Box(
                    Modifier.fillMaxWidth().height(200.dp * scale),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = TideBlue)
                }
            }
            // With 0 or 1 day, whether loading has finished or not, only the two spacers are
            // drawn.
            days.size < 2 -> { /* 不足两天时不渲染 */ }
            else -> {
                TrendSectionView(days, lockedFrom)
                Spacer(Modifier.height(4.dp * scale))
                TrendRangeCard(days)
                // Non-VIP users still get every card, but from index 2 on it is locked: for
                // lockedFrom = 2, indices 0 and 1 are open. The range starts at 1, so lockedFrom =
                // 0 (VIP) never locks a card. Only card 0 receives today's solunar score.
                days.forEachIndexed { i, day ->
                    ForecastDayCard(
                        day = day,
                        index = i,
                        locked = lockedFrom in 1..i,
                        todaySolunarScore = if (i == 0) todaySolScore else null,
                        onVipClick = onVipClick,
                    )
                }
            }
        }

        Spacer(Modifier.height(100.dp * scale))
    }
}
