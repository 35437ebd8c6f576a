package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
fun TideSeriesCard(
    stationCode: String,
    stationName: String,
    stationLon: Double? = null,
    error: String?,
    loading: Boolean,
    compact: Boolean,
    ui: LinearUiPreferences,
    seaFill: SeaFill?,
    segments: List<TidePredictionSegment>,
    dayOffset: Int,
    twilight: TwilightInfo? = null,
    onRetry: () -> Unit,
    onDayPicked: (Int) -> Unit,
    // 仅在用户点了「台风」按钮、且后端成功拉到该站点的 ECMWF WAVE/OCEAN 数据
    // 时传非 null。用它在潮汐右侧叠加一条「无潮汐时的海平面/海浪」
    // 实测曲线，帮助用户判断"涌浪（吹气球）"类现象。null 时不画。
    typhoonWave: TyphoonWeatherPane.CachedTerrainWave? = null,
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF7F6EF)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        shape = RoundedCornerShape(18.dp * ui.scale),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.fillMaxWidth()) {
            // The header stays visible in the empty and error states, so the user can still pick
            // another day.
            DateHeader(dayOffset, compact, onDayPicked, onRetry)

            // 唯一一处显示错误/空态文案：外层不再重复打印，避免「加载失败」闪现。
            if (segments.isEmpty()) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp * ui.scale, vertical = 40.dp * ui.scale),
                    contentAlignment = Alignment.Center,
                ) {
                    // An error is shown only when there are no segments. If segments exist, any
                    // error is ignored and the charts are drawn.
                    Text(
                        text = error ?: "暂无潮汐数据",
                        color = ClosureColors.Muted,
                        fontSize = (14f * ui.scale).sp,
                    )
                }
            } else {
                // Compact mode draws only the first segment. An empty list never gets here, so
                // take(1) always yields one segment.
                val renderSegments = if (compact) segments.take(1) else segments
                Column(
                    verticalArrangement = Arrangement.spacedBy((12f * ui.scale).dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp * ui.scale)
                        .padding(top = 8.dp * ui.scale, bottom = 14.dp * ui.scale),
                ) {
                    // The footer goes on the last rendered segment only, so a stack of charts
                    // shares one footer. In compact mode that single segment gets it.
                    renderSegments.forEachIndexed { index, segment ->
                        TidePredictionChart(
                            data = segment,
                            compact = true,
                            ui = ui,
                            showFooter = index == renderSegments.lastIndex,
                            yDomainDatum = "CD",
                            seaFill = seaFill,
                            twilight = twilight,
                            typhoonWave = typhoonWave,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DateHeader(
    dayOffset: Int,
    compact: Boolean,
    onDayPicked: (Int) -> Unit,
    onReset: () -> Unit,
) {
    val scale = LocalWeatherScale.current
    // Plain remember, so an open picker closes if the activity is recreated.
    val pickerShown = remember { mutableStateOf(false) }
    // 日期显示。dayOffset=0 = 今日（加「今天」标签）。
    val labelDate = remember { SimpleDateFormat("M/d", Locale.CHINESE) }
    // Recomputed only when dayOffset changes. If the card stays on screen past midnight, the label
    // keeps the old date until the offset changes.
    val rangeStart = remember(dayOffset) {
        // Calendar.add carries into month and year. For example, Jan 1 with dayOffset = -1 becomes
        // Dec 31 of the previous year.
        Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, dayOffset) }
    }
    // 传给 picker 的跨度（天）：compact=true 为 6，compact=false 为 1。
    val pickerSpan = if (compact) 6 else 1
    val dateLabel = if (dayOffset == 0) {
        "今天，" + labelDate.format(rangeStart.time)
    } else {
        labelDate.format(rangeStart.time)
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp * scale, vertical = 10.dp * scale),
        contentAlignment = Alignment.Center,
    ) {
        // 日期区作为 picker 触发点；重置图标走独立 clickable。
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val pickerInteraction = remember { MutableInteractionSource() }
            // indication = null turns off the press ripple. Tapping the date just opens the sheet.
            Row(
                modifier = Modifier
                    .clickable(
                        interactionSource = pickerInteraction,
                        indication = null,
                        onClick = { pickerShown.setPickerShown(true) },
                    ),
                horizontalArrangement = Arrangement.spacedBy(7.dp * scale),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = dateLabel,
                    color = Color.Black,
                    fontSize = (15f * scale).sp,
                    fontWeight = FontWeight.Medium,
                )
                UpDownArrowsIcon(color = Color.Black.copy(alpha = 0.28f))
            }
            // 重置按钮：快速回到今天。只在非今天时显示。
            if (dayOffset != 0) {
                val iconInteraction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .size(28.dp * scale)
                        .clip(CircleShape)
                        .background(Color(0xFF007AFF))
                        .clickable(
                            interactionSource = iconInteraction,
                            indication = null,
                            onClick = { onDayPicked(0) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Replay,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp * scale),
                        tint = Color.White,
                    )
                }
            }
        }
    }
    // The sheet is composed outside the header Box, so header padding and alignment do not apply
    // to it.
    if (isPickerShown(pickerShown)) {
        TideDatePickerSheet(
            dayOffset = dayOffset,
            compact = compact,
            span = pickerSpan,
            onSelect = { picked ->
                onDayPicked(picked)
                pickerShown.setPickerShown(false)
            },
            onDismiss = { pickerShown.setPickerShown(false) },
            onReset = { hidePickerAfter(onReset, pickerShown) },
        )
    }
}

private fun isPickerShown(state: MutableState<Boolean>): Boolean = state.value

private fun MutableState<Boolean>.setPickerShown(value: Boolean) {
    this.value = value
}

/**
 * The callback runs before the sheet is hidden. If it throws, the picker stays open.
 */
private fun hidePickerAfter(onReset: () -> Unit, state: MutableState<Boolean>) {
    onReset()
    state.setPickerShown(false)
}
