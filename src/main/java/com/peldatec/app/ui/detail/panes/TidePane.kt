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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.detail.DetailViewModel
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBlue
import com.peldatec.app.ui.theme.TideTextSecondary

private val PageBg = Color(0xFFFAFAFA)

@Composable
fun TidePane(
    vm: DetailViewModel,
    targetStationId: String,
    onVipClick: () -> Unit,
    onWindClick: () -> Unit = {},
) {
    val tide by vm.tideData.collectAsState()
    val sunmoon by vm.sunmoon.collectAsState()
    val fishing by vm.fishingScore.collectAsState()
    val dateIndex by vm.selectedDateIndex.collectAsState()
    val loading by vm.isLoading.collectAsState()
    val station by vm.station.collectAsState()
    val isVip by vm.isVip.collectAsState()
    val scale = LocalWeatherScale.current

    // A null station counts as not the target, so the spinner stays up.
    val isTargetStation = station?.id == targetStationId
    // Null means nothing is selected. It is held in this pane and written only by the tide
    // section's callback.
    var selection by remember { mutableStateOf<Double?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .verticalScroll(rememberScrollState()),
    ) {
        // 日期选择
        DateHeader(dateIndex, isVip, { vm.selectDate(it) }, onVipClick = onVipClick)

        // Spinner while the view model's station is not this pane's target, so another station's
        // data is never shown here. Also shown while a load runs with no tide yet. A reload with
        // tide already present keeps showing the old content.
        if (!isTargetStation || (loading && tide == null)) {
            Box(Modifier.fillMaxWidth().height(300.dp * scale), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = TideBlue)
            }
        } else if (tide == null) {
            Box(Modifier.fillMaxWidth().height(300.dp * scale), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("数据加载失败", color = TideTextSecondary, fontSize = 14f.sp * scale)
                    Spacer(Modifier.height(12.dp * scale))
                    TextButton(onClick = { vm.retryTide() }) { Text("点击重试", color = TideBlue, fontSize = 14f.sp * scale) }
                }
            }
        } else {
            // Unified tide section
            tide?.let { t ->
                UnifiedTideSection(t, dateIndex, fishing, selection) { selection = it }
                // Missing data or peak points give an empty list, so the cards still render.
                val peakPoints = t.data?.peakPoints ?: emptyList()
                TideEventCards(peakPoints)
            }

            // Sunmoon card
            SunMoonCard(sunmoon, fishing)

            // 鱼儿的活动
            fishing?.let { FishActivityCard(it, dateIndex) }
        }

        // 风况迷你卡片
        if (isTargetStation && tide != null) {
            // Shown only when the main content is, even though the weather inside tide may be
            // null.
            WindMiniCard(tide?.weather, station, onWindClick)
        }

        // 底部占位
        Spacer(Modifier.height(100.dp * scale))
    }
}
