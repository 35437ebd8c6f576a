/*
 * Builds the tide detail pane in Compose from several flows held by DetailViewModel. TidePane
 * collects tide, sun and moon, fishing score, selected day, loading, station and VIP state, and
 * shows a spinner or retry box until the station id matches the target and tide data is present.
 * It then stacks a date header with a bottom-sheet calendar, the tide section (range ring, metric
 * row and draggable chart), peak cards, a sun and moon card, a fish activity card and a satellite
 * wind card. One chosen hour lives in TidePane: chart drags write it, and the ring arrow, the
 * metrics and the chart cursor all read it. Pure helpers underneath interpolate tide height, grade
 * tide progress from peaks, parse solunar "H:MM" windows, score fishing windows and compute the
 * moon phase, and every size is multiplied by LocalWeatherScale.
 */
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.border
import com.peldatec.app.data.model.FishingScoreResponse
import com.peldatec.app.data.model.TideResponse
import androidx.compose.ui.graphics.drawscope.Stroke
import com.peldatec.app.data.model.PeakPoint
import com.peldatec.app.data.model.TidePoint
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.data.model.CurrentPoint
import kotlin.math.abs
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.graphics.Path
import com.peldatec.app.data.model.SolunarData
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.WbSunny
import com.peldatec.app.data.model.SunmoonResponse
import androidx.compose.material3.LocalTextStyle
import com.peldatec.app.ui.components.SfIconFishFill
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import android.os.Bundle
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.foundation.BorderStroke
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.data.model.TideWeatherInfo
import com.peldatec.app.data.model.windDirToDeg
import com.peldatec.app.ui.components.WindHeatmapLayer
import com.peldatec.app.ui.components.WindParticleLayer
import kotlinx.coroutines.delay
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.unit.Dp
import android.graphics.Color as AndroidColor
import android.graphics.Paint as AndroidPaint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.lifecycle.LifecycleOwner
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Also used as the mask colour in drawTideChart for the area above the curve, so this value must
 * stay equal to the background the chart sits on or the mask shows as a visible band.
 */
private val PageBg = Color(0xFFFAFAFA)

@Composable
fun TidePane(
    vm: DetailViewModel,
    targetStationId: String,
    onVipClick: () -> Unit,
    onWindClick: () -> Unit = {},
) {
    // Each collectAsState subscribes for as long as TidePane is composed, so any emission from
    // these view-model flows recomposes the whole pane, including the chart canvas.
    val tide by vm.tideData.collectAsState()
    val sunmoon by vm.sunmoon.collectAsState()
    val fishing by vm.fishingScore.collectAsState()
    val dateIndex by vm.selectedDateIndex.collectAsState()
    val loading by vm.isLoading.collectAsState()
    val station by vm.station.collectAsState()
    val isVip by vm.isVip.collectAsState()
    val scale = LocalWeatherScale.current

    // While the view model still holds another station (or none), the pane shows only the spinner,
    // so values belonging to the previous station are never drawn under this target.
    val isTargetStation = station?.id == targetStationId
    // Null means "follow the clock": UnifiedTideSection then falls back to its own remembered
    // current hour. A drag stores an hour in 0..24. The state is remembered without keys, so a
    // chosen hour stays in place when the selected date changes.
    var selection by remember { mutableStateOf<Double?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .verticalScroll(rememberScrollState()),
    ) {
        // 日期选择
        DateHeader(dateIndex, isVip, { vm.selectDate(it) }, onVipClick = onVipClick)

        // Branch order matters: the spinner wins while the station differs or during a first load
        // with no data yet. If a reload runs while older tide data exists, that data stays on
        // screen. The error box appears only for the target station when loading has finished and
        // tide is still null.
        if (!isTargetStation || (loading && tide == null)) {
            Box(Modifier.fillMaxWidth().height(300.dp * scale), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = TideBlue)
            }
        } else if (tide == null) {
            Box(Modifier.fillMaxWidth().height(300.dp * scale), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("数据加载失败", color = TideTextSecondary, fontSize = 14f.sp * scale)
                    Spacer(Modifier.height(12.dp * scale))
                    // Retrying goes through the view model; once tide becomes non-null, the else
                    // branch below replaces this box on the next recomposition.
                    TextButton(onClick = { vm.retryTide() }) { Text("点击重试", color = TideBlue, fontSize = 14f.sp * scale) }
                }
            }
        } else {
            // Unified tide section
            tide?.let { t ->
                UnifiedTideSection(t, dateIndex, fishing, selection) { selection = it }
                // A missing data block or missing peak list becomes an empty list, and
                // TideEventCards returns before drawing anything in that case.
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
            // tide is read through a delegated property, so Kotlin cannot smart-cast it after the
            // null check above and the safe call is still required. The card is hidden during
            // loading or error states.
            WindMiniCard(tide?.weather, station, onWindClick)
        }

        // 底部占位
        Spacer(Modifier.height(100.dp * scale))
    }
}

// Draws the up-down arrows icon, sized by the weather scale and stroked in the given colour.

@Composable
private fun UpDownArrowsIcon(color: Color) {
    // Base size: 11×13dp
    val s = LocalWeatherScale.current
    // Base footprint is 11×13 dp; at scale 1.2 it becomes 13.2×15.6 dp, and every coordinate below
    // is a fraction of the canvas, so the drawing scales with it.
    val w = 11.dp * s; val h = 13.dp * s

    Canvas(modifier = Modifier.size(w, h)) {
        // Stroke width and arrowhead size are converted to pixels inside the draw scope, where the
        // density is known.
        val sw = (1.3f.dp * s).toPx()
        val headW = (2.6f.dp * s).toPx()
        // The two arrows sit at 27% and 73% of the width and run vertically from 10% to 90% of the
        // height, leaving room for the round caps.
        val lx = size.width * 0.27f   // left arrow x
        val rx = size.width * 0.73f   // right arrow x
        val yTop = size.height * 0.10f
        val yBot = size.height * 0.90f
        val yMid = size.height * 0.50f

        // 左侧向上箭头（竖线，顶端 Λ 形箭头）
        drawLine(color, Offset(lx, yBot), Offset(lx, yTop + headW*0.8f), sw, cap = StrokeCap.Round)
        // Each head stroke runs from the tip at yTop out by 0.75·headW sideways and headW down. At
        // scale 1, headW is 2.6 dp, so each side reaches about 1.95 dp out. The shaft above stops
        // 0.8·headW short of the tip so that the three strokes do not pile up at one point.
        drawLine(color, Offset(lx, yTop), Offset(lx - headW*0.75f, yTop + headW), sw, cap = StrokeCap.Round)
        drawLine(color, Offset(lx, yTop), Offset(lx + headW*0.75f, yTop + headW), sw, cap = StrokeCap.Round)

        // 右侧向下箭头（竖线，底端 V 形箭头）
        drawLine(color, Offset(rx, yTop), Offset(rx, yBot - headW*0.8f), sw, cap = StrokeCap.Round)
        // Mirror of the up arrow: the tip is at yBot and the head strokes go back up by headW, so
        // the right arrow reads as pointing down.
        drawLine(color, Offset(rx, yBot), Offset(rx - headW*0.75f, yBot - headW), sw, cap = StrokeCap.Round)
        drawLine(color, Offset(rx, yBot), Offset(rx + headW*0.75f, yBot - headW), sw, cap = StrokeCap.Round)
    }
}

/**
 * compact receives the VIP flag from TidePane. It chooses the picker span (6 or 1 day) and whether
 * the sheet shows the VIP banner, so both follow membership.
 */
@Composable
private fun DateHeader(
    dayOffset: Int,
    compact: Boolean,
    onDayPicked: (Int) -> Unit,
    onVipClick: () -> Unit,
) {
    val scale = LocalWeatherScale.current
    // Local to the header: the sheet is part of this composable and closes by resetting this flag,
    // whether the user picks a day, dismisses or follows the VIP link.
    val pickerShown = remember { mutableStateOf(false) }
    // 日期显示。dayOffset=0 = 今日（加「今天」标签）。
    val labelDate = remember { SimpleDateFormat("M/d", Locale.CHINESE) }
    // Recomputed only when dayOffset changes, from the device clock at that moment. An offset of
    // −3 gives three days before today. If the day rolls over while the offset stays the same, the
    // label keeps the earlier date.
    val rangeStart = remember(dayOffset) {
        Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, dayOffset) }
    }
    // 传给 picker 的跨度（天）：compact=true 为 6，compact=false 为 1。
    val pickerSpan = if (compact) 6 else 1
    // Example: with today 3/7, an offset of 0 shows "今天，3/7" and an offset of 2 shows "3/9". Only
    // offset 0 gets the prefix.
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
            // indication = null removes the ripple, so tapping the date shows no press feedback
            // and only opens the sheet.
            val pickerInteraction = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier
                    .clickable(
                        interactionSource = pickerInteraction,
                        indication = null,
                        onClick = { pickerShown.value = true },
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
                // A separate interaction source keeps the reset button's press state apart from
                // the date row's. Tapping it reports offset 0 through the same callback that the
                // picker uses.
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
                        contentDescription = "今天",
                        modifier = Modifier.size(16.dp * scale),
                        tint = Color.White,
                    )
                }
            }
        }
    }
    // The sheet is composed only while the flag is set. Picking a day first reports the offset and
    // then closes the sheet; dismissing only closes it.
    if (pickerShown.value) {
        TideDatePickerSheet(
            selectedIndex = dayOffset,
            isVip = compact,
            maxDays = pickerSpan,
            onSelect = { picked ->
                onDayPicked(picked)
                pickerShown.value = false
            },
            onDismiss = { pickerShown.value = false },
            onVipClick = { hidePickerAfter(onVipClick, pickerShown) },
        )
    }
}

/**
 * The VIP callback runs before the flag is cleared, so the caller's navigation starts while the
 * sheet is still composed; the next recomposition then removes the sheet.
 */
private fun hidePickerAfter(onVipClick: () -> Unit, state: MutableState<Boolean>) {
    onVipClick()
    state.value = false
}

@Composable
private fun TideDatePickerSheet(
    selectedIndex: Int,
    isVip: Boolean,
    maxDays: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
    onVipClick: () -> Unit,
) {
    val scale = LocalWeatherScale.current
    // Both calendars are remembered for as long as the sheet is composed, so the current month and
    // "today" are fixed from when the sheet opened.
    val today = remember { Calendar.getInstance() }
    val todayY = today.get(Calendar.YEAR)
    val todayM = today.get(Calendar.MONTH)
    // Adding one month to a December date rolls into January of the next year, so nextY and nextM
    // always name the month that follows today's month.
    val nextMonthCal = remember { Calendar.getInstance().apply { add(Calendar.MONTH, 1) } }
    val nextY = nextMonthCal.get(Calendar.YEAR)
    val nextM = nextMonthCal.get(Calendar.MONTH)

    // skipPartiallyExpanded opens the sheet straight to full height, which matches the column
    // below being sized to the whole screen height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val iOSBlue = Color(0xFF007AFF)
    // The column takes the full screen height in dp. The calendar region gets weight(1f) and
    // scrolls, so the header, the VIP banner and the inset spacer stay fixed while the two months
    // scroll.
    val sheetHeight = LocalConfiguration.current.screenHeightDp.dp

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 16.dp * scale, topEnd = 16.dp * scale),
        containerColor = Color.White,
        tonalElevation = 0.dp * scale,
        dragHandle = null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(sheetHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 拖拽指示条
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp * scale, bottom = 12.dp * scale),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .width(36.dp * scale)
                        .height(5.dp * scale)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x4D3C3C43))
                )
            }

            // 标题栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp * scale)
                    .padding(bottom = 8.dp * scale),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both "取消" and "完成" only call onDismiss. A date is applied solely by tapping an
                // in-range day in the grid, which calls onSelect.
                Text(
                    text = "取消",
                    color = iOSBlue,
                    fontSize = (15f * scale).sp,
                    modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { onDismiss() }),
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = "选择日期",
                    fontSize = (17f * scale).sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = "完成",
                    color = iOSBlue,
                    fontSize = (15f * scale).sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { onDismiss() }),
                )
            }

            // A hairline separator of 0.5 dp × scale between the title row and the scrolling
            // months.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp * scale)
                    .background(Color.Black.copy(alpha = 0.08f))
            )

            // 月历区域 - 可滚动
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                Spacer(Modifier.height(8.dp * scale))

                // selectedIndex and maxDays go into MonthGrid's selectedYear and selectedMonth
                // slots. MonthGrid passes them on unchanged to CalDayCell, where they act as the
                // selected day offset and the largest selectable offset.
                MonthGrid(todayY, todayM, selectedIndex, maxDays, today, iOSBlue, onSelect)

                Spacer(Modifier.height(28.dp * scale))

                // Both grids receive the same today and offsets, so one selected offset can light
                // a day in either month, depending on where that offset falls.
                MonthGrid(nextY, nextM, selectedIndex, maxDays, today, iOSBlue, onSelect)

                Spacer(Modifier.height(16.dp * scale))
            }

            // VIP 入口
            if (!isVip) {
                // Shown only for non-VIP users. Tapping the banner goes through hidePickerAfter,
                // so the sheet closes after the VIP callback runs.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp * scale)
                        .padding(bottom = 8.dp * scale)
                        .clip(RoundedCornerShape(12.dp * scale))
                        .background(iOSBlue.copy(alpha = 0.08f))
                        .pointerInput(Unit) { detectTapGestures { onVipClick() } }
                        .padding(vertical = 12.dp * scale),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp * scale),
                    ) {
                        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(11.dp * scale), tint = iOSBlue)
                        Text("升级VIP查看历史与更多日期", color = iOSBlue, fontSize = (13f * scale).sp, fontWeight = FontWeight.Medium)
                    }
                }
            }

            // An empty spacer whose height becomes the navigation-bar inset, keeping the last row
            // above the system bar.
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/**
 * Full Sunday-first weeks around the given month (0-based); days of the neighbouring months are
 * outside it. Each day carries its signed day offset from today.
 */
private fun buildCalendarDays(year: Int, month: Int, today: Calendar): List<CalDay> {
    // Calendar.MONTH is 0-based while LocalDate months are 1-based, hence the +1 here and on the
    // month passed in.
    val todayDate = LocalDate.of(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH))
    val first = LocalDate.of(year, month + 1, 1)
    // DayOfWeek runs Monday = 1 .. Sunday = 7, so % 7 gives the Sunday-first column.
    val lead = first.dayOfWeek.value % 7
    // Rounds up to whole weeks. A 31-day month starting on Saturday (lead 6) gives (6+31+6)/7 = 6
    // rows, so 42 cells. A 28-day month starting on Sunday gives (0+28+6)/7 = 4 rows, so 28 cells.
    // Because the total is always a multiple of 7, MonthGrid's chunked(7) yields full rows.
    val cells = (lead + first.lengthOfMonth() + 6) / 7 * 7
    return (0 until cells).map { i ->
        val d = first.plusDays((i - lead).toLong())
        // Cells before lead and after the month's end hold the neighbouring months' dates, flagged
        // as outside the month. The offset is signed: with today on Mar 7, Mar 1 gets −6 and Apr 2
        // gets 26.
        CalDay(d.dayOfMonth, d.monthValue == month + 1, ChronoUnit.DAYS.between(todayDate, d).toInt())
    }
}

@Composable
private fun MonthGrid(
    year: Int,
    month: Int,
    selectedYear: Int,
    selectedMonth: Int,
    today: Calendar,
    color: Color,
    onDayClick: (Int) -> Unit
) {
    val scale = LocalWeatherScale.current
    // Keyed on year and month only, so the today passed on the first call stays baked into the
    // offsets until the month changes.
    val days = remember(year, month) { buildCalendarDays(year, month, today) }
    // Sunday-first headings, matching the % 7 column computation in buildCalendarDays.
    val weekDays = listOf("日", "一", "二", "三", "四", "五", "六")

    val cellPadding = 16.dp * scale
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = cellPadding),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "${year}年${month + 1}月",
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp * scale),
            fontSize = (17f * scale).sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
        // 星期行（标题色固定深灰，不受主题影响）
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
        ) {
            weekDays.forEach { d ->
                val clr: Color = Color.Black.copy(alpha = 0.4f)
                Text(
                    text = d,
                    modifier = Modifier.weight(1f).padding(bottom = 8.dp * scale),
                    color = clr, fontSize = (13f * scale).sp, textAlign = TextAlign.Center
                )
            }
        }
        // 日期行
        days.chunked(7).forEach { week ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                // Each cell gets an equal weight and a fixed height of 44 dp × scale, so every row
                // splits the width into seven equal parts.
                week.forEach { day ->
                    CalDayCell(day, selectedYear, selectedMonth, color, onDayClick,
                        Modifier.weight(1f).height(44.dp * scale))
                }
            }
        }
    }
}

/**
 * selectedDiff and maxDiff are day offsets from today, the same signed unit as
 * CalDay.diffFromToday.
 */
@Composable
private fun CalDayCell(
    day: CalDay, selectedDiff: Int, maxDiff: Int,
    color: Color,
    onClick: (Int) -> Unit, modifier: Modifier = Modifier,
) {
    val weatherScale = LocalWeatherScale.current
    // Only current-month days with offsets 0..maxDiff can be tapped. With maxDiff 6, that is today
    // plus the next six days. Past days have negative offsets and are never in range.
    val inRange     = day.isCurrentMonth && day.diffFromToday in 0..maxDiff
    val isSelected  = day.isCurrentMonth && day.diffFromToday == selectedDiff
    val isToday     = day.isCurrentMonth && day.diffFromToday == 0

    // Case order decides styling. Days outside the month are always faint. The selected day is
    // white on the fill even when it lies outside the range (for example selectedDiff 3 with
    // maxDiff 1). Other out-of-range days are dimmed before the "today" accent colour is
    // considered.
    val textColor = when {
        !day.isCurrentMonth  -> Color.Black.copy(alpha = 0.22f)
        isSelected           -> Color.White
        !inRange             -> Color.Black.copy(alpha = 0.28f)
        isToday              -> color
        else                 -> Color.Black.copy(alpha = 0.85f)
    }
    val weight = if (isSelected || isToday) FontWeight.SemiBold else FontWeight.Normal

    // The clickable modifier is attached only for in-range days, so tapping a dimmed cell does
    // nothing. The callback receives the cell's own offset.
    Box(
        modifier = modifier.then(
            if (inRange) Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication=null
            ) { onClick(day.diffFromToday) } else Modifier
        ),
        contentAlignment = Alignment.Center,
    ) {
        // When today is also the selected day, the filled circle wins over the outline ring
        // because isSelected is checked first.
        when {
            isSelected -> {
                // Filled accent circle
                Box(
                    modifier = Modifier
                        .size((36f * weatherScale).dp)
                        .clip(CircleShape)
                        .background(color),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(day.dayNum.toString(), color = textColor, fontSize = (20f * weatherScale).sp, fontWeight = weight)
                }
            }
            isToday -> {
                // Accent ring, no fill
                Box(
                    modifier = Modifier
                        .size((36f * weatherScale).dp)
                        .clip(CircleShape)
                        .border((1.5f * weatherScale).dp, color, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(day.dayNum.toString(), color = textColor, fontSize = (20f * weatherScale).sp, fontWeight = weight)
                }
            }
            else -> Text(day.dayNum.toString(), color = textColor, fontSize = (20f * weatherScale).sp, fontWeight = weight)
        }
    }
}

/**
 * 统一的潮汐区域 — 时间轴 + 智能指标 + 交互图表，合为一块不留缝。
 */
@Composable
private fun UnifiedTideSection(
    response: TideResponse,
    dayIndex: Int,
    fishingScore: FishingScoreResponse?,
    hourOverride: Double?,
    onTimeSelected: (Double) -> Unit,
) {
    val d = response.data
    val tidePoints = d?.tidePoints ?: emptyList()
    val peakPoints = d?.peakPoints ?: emptyList()
    val currentPoints = d?.currentPoints ?: emptyList()
    // Windows are parsed again only when the fishing-score object changes, not on every drag
    // recomposition.
    val solunarWindows = remember(fishingScore) {
        parseSolunarWindows(fishingScore?.solunar)
    }
    // Remembered with no key, so "now" is frozen at first composition: 14:30 gives 14.5. The
    // cursor does not move as time passes until this composable leaves and re-enters composition.
    val currentHour = remember {
        val now = Calendar.getInstance()
        now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0
    }
    // The drag selection overrides the clock for the header arrow and the metrics. The chart
    // receives both values and performs the same fallback itself.
    val hour = hourOverride ?: currentHour

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ① 时间轴标题
        TideRingHeader(response, dayIndex, tidePoints, peakPoints, hour)

        // ② 智能指标行
        InlineTideMetrics(response, tidePoints, currentPoints, hour)

        // ③ 图表本体 — 无额外 padding / bg，直接挨着
        InteractiveTideChart(tidePoints, peakPoints, solunarWindows, hourOverride, currentHour, onTimeSelected)
    }
}

// Tide ring header: the tidal-range arc, the rising or falling arrow, and the value labels.
@Composable
private fun TideRingHeader(
    response: TideResponse,
    dayIndex: Int,
    tidePoints: List<TidePoint>,
    peaks: List<PeakPoint>,
    hour: Double
) {
    val scale = LocalWeatherScale.current
    // With no high peaks the maximum defaults to 1.0, and with no low peaks the minimum defaults
    // to 0.0. An empty peak list therefore shows a 1.00 m range.
    val maxH = peaks.filter { it.isHigh }.maxOfOrNull { it.height } ?: 1.0
    val minH = peaks.filter { !it.isHigh }.minOfOrNull { it.height } ?: 0.0
    // Example: highs of 3.2 m and lows of 0.4 m give 2.80 m. Divided by the 5 m full scale, that
    // is a progress of 0.56, or a sweep of about 201.6°.
    val diff = (maxH - minH).coerceAtLeast(0.0)
    // The ring is full at a 5 m range
    val ringProgress = (diff / 5.0).coerceIn(0.0, 1.0).toFloat()
    // Sorted by time so that isRisingFromPeaks can scan consecutive pairs.
    val sortedPeaks = remember(peaks) { peaks.sortedBy { it.minutes } }
    // When tide points exist, the direction comes from the sign of the speed at the point nearest
    // the hour (zero counts as rising). Only without points does it fall back to the order of the
    // peaks.
    val isRising = if (tidePoints.isNotEmpty()) {
        interpolateSpeed(hour, tidePoints) >= 0
    } else {
        isRisingFromPeaks(hour, sortedPeaks)
    }
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = (22 * scale).dp, bottom = (9 * scale).dp),
        contentAlignment = Alignment.Center
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy((12 * scale).dp), verticalAlignment = Alignment.CenterVertically) {
            // ── 圆弧 + 中央箭头 ──
            Box(modifier = Modifier.size((56 * scale).dp), contentAlignment = Alignment.Center) {
                // The pale track is a full circle. The blue arc starts at −90° (12 o'clock) and
                // sweeps clockwise by the progress fraction, both with round caps.
                Canvas(modifier = Modifier.size((44 * scale).dp)) {
                    val trackW = (6 * scale).dp.toPx()
                    drawArc(Color(0xFFE5EEF6), -90f, 360f, false, style = Stroke(width = trackW, cap = StrokeCap.Round))
                    drawArc(TideBlue, -90f, 360f * ringProgress, false, style = Stroke(width = trackW, cap = StrokeCap.Round))
                }
                Canvas(modifier = Modifier.size((24 * scale).dp)) {
                    val sw = (3.5f * scale).dp.toPx(); val pad = (5 * scale).dp.toPx()
                    val w = size.width - pad*2; val h = size.height - pad*2; val a = (7 * scale).dp.toPx()
                    // Rising draws a diagonal from bottom-left to top-right, with head strokes
                    // from the tip going left and down. Falling draws top-left to bottom-right,
                    // with head strokes going left and up.
                    if (isRising) { val s = Offset(pad, h+pad); val e = Offset(pad+w, pad)
                        drawLine(TideTextPrimary, s, e, sw, StrokeCap.Round); drawLine(TideTextPrimary, e, Offset(e.x-a, e.y), sw, StrokeCap.Round); drawLine(TideTextPrimary, e, Offset(e.x, e.y+a), sw, StrokeCap.Round)
                    } else { val s = Offset(pad, pad); val e = Offset(pad+w, pad+h)
                        drawLine(TideTextPrimary, s, e, sw, StrokeCap.Round); drawLine(TideTextPrimary, e, Offset(e.x-a, e.y), sw, StrokeCap.Round); drawLine(TideTextPrimary, e, Offset(e.x, e.y-a), sw, StrokeCap.Round)
                    }
                }
            }
            // ── 文字 ──
            Column(verticalArrangement = Arrangement.spacedBy((4 * scale).dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy((2 * scale).dp), verticalAlignment = Alignment.Bottom) {
                    // Locale.ROOT keeps the decimal point a dot whatever the device locale.
                    Text(String.format(Locale.ROOT, "%.2f", diff), color = TideTextPrimary, fontSize = (28 * scale).sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5f * scale).sp)
                    Text("m", color = TideTextSecondary, fontSize = (14 * scale).sp, modifier = Modifier.padding(bottom = (3 * scale).dp))
                }
                // "今日潮差" only for offset 0; any other day, past or future, shows "当日潮差".
                Text(if (dayIndex == 0) "今日潮差" else "当日潮差", color = TideTextSecondary, fontSize = (12 * scale).sp)
            }
        }
    }
}

// Inline tide metrics row: current speed, rising/falling speed, wave height and wind scale,
// separated by thin dividers.
@Composable
private fun InlineTideMetrics(
    response: TideResponse,
    tidePoints: List<TidePoint>,
    currentPoints: List<CurrentPoint>,
    hour: Double,
) {
    val scale = LocalWeatherScale.current

    // ── 数据计算 ───────────────────────────────────────────────────
    val hourMin = (hour * 60).toInt()

    // Chooses the current sample closest in minutes to the chosen hour. The hour is truncated to
    // whole minutes first, so 14.5 becomes 870. An empty list gives null and then speed 0.
    val currentMetric = currentPoints.minByOrNull { abs(it.minutes - hourMin) }
    val currentSpeed = currentMetric?.speed ?: 0.0
    // Speeds of 0.1 or less show "--". Otherwise the value is divided by 100 and shown with two
    // decimals under "m/s", so 85 is displayed as "0.85".
    val currentLabel = if (currentSpeed > 0.1) "%.2f".format(Locale.ROOT, currentSpeed / 100.0) else "--"

    // This is the speed of the nearest tide point, not an interpolation. Only its magnitude is
    // shown; direction appears in the ring arrow. Magnitudes at or below 0.001 show "--".
    val interpolatedSpeed = interpolateSpeed(hour, tidePoints)
    val risingSpeedLabel = if (abs(interpolatedSpeed) > 0.001) "%.1f".format(Locale.ROOT, abs(interpolatedSpeed)) else "--"

    // A wind scale of zero, a negative scale or a missing value all show "--".
    val windScaleLabel = response.weather?.windScale?.takeIf { it > 0 }?.toString() ?: "--"

    // Uses the wave sample nearest the chosen minute. A missing or empty list, or a height that is
    // not positive, shows "--".
    val currentWave = response.data?.wavePoints
        ?.takeIf { it.isNotEmpty() }
        ?.minByOrNull { abs(it.minutes - hourMin) }
    val waveHs = currentWave?.hs
        ?.takeIf { it > 0.0 }
        ?.let { "%.1f".format(Locale.ROOT, it) }
        ?: "--"

    // ── 布局：等分四列，用细分隔线 ──
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each of the four columns has weight 1, so they share the width left after the three
        // fixed 0.5 dp dividers.
        MetricCol("潮流速度", currentLabel, "m/s", Modifier.weight(1f))
        MetricDivider()
        MetricCol("涨落速度", risingSpeedLabel, "m/h", Modifier.weight(1f))
        MetricDivider()
        MetricCol("当前浪高", waveHs, "m", Modifier.weight(1f))
        MetricDivider()
        MetricCol("标点风力", windScaleLabel, "级", Modifier.weight(1f))
    }
}

@Composable
private fun MetricDivider() {
    val scale = LocalWeatherScale.current
    Box(
        Modifier
            .width(0.5.dp * scale)
            .height(52.dp * scale)
            .background(Color(0x1A3C3C43)),
    )
}

// A metric column that stacks a bold value with its small unit above a caption,
// all sized by the weather scale.
@Composable
private fun MetricCol(label: String, value: String, unit: String, modifier: Modifier) {
    val s = LocalWeatherScale.current
    Column(
        modifier = modifier.padding(vertical = 18.dp * s),
        verticalArrangement = Arrangement.spacedBy(4.dp * s),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(1.dp * s)) {
            // Value and unit are bottom-aligned in one row, so the smaller unit sits on the
            // value's baseline area, and the caption goes under both.
            Text(value, color = TideTextPrimary, fontSize = 20.sp * s, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp * s)
            Text(unit, color = TideTextSecondary, fontSize = 13.sp * s, modifier = Modifier.padding(bottom = 1.dp * s))
        }
        Text(label, color = TideTextSecondary, fontSize = 12.sp * s)
    }
}

// Interactive tide chart: sorts the tide and peak points, scales the chart to the data
// and draws it on a canvas that reports drag positions.
@Composable
private fun InteractiveTideChart(
    tidePoints: List<TidePoint>,
    peaks: List<PeakPoint>,
    solunarWindows: List<Pair<Double, Double>>,
    hourOverride: Double?,
    currentHour: Double,
    onDragUpdate: (Double) -> Unit,
) {
    val s = LocalWeatherScale.current
    // With no tide points nothing is drawn, not even the empty canvas height, so the section ends
    // right after the metrics row.
    if (tidePoints.isEmpty()) return

    val density = LocalDensity.current
    // Text sizes and stroke widths become pixels here, because the DrawScope helper takes plain
    // floats and the native Paint text sizes are in pixels.
    val hourTextSize   = with(density) { (13f * s).sp.toPx() }
    val peakTimeTextSize = with(density) { (14f * s).sp.toPx() }
    val peakHeightTextSize = with(density) { (13f * s).sp.toPx() }
    val nowMainTextSize = with(density) { (18f * s).sp.toPx() }
    val nowSubTextSize = with(density) { (13f * s).sp.toPx() }
    val gridStroke     = with(density) { (1f * s).dp.toPx() }
    val curveStroke    = with(density) { (2.2f * s).dp.toPx() }
    val nowDotRadius   = with(density) { (3f * s).dp.toPx() }
    val peakDotRadius = with(density) { (3.5f * s).dp.toPx() }
    val dashLength     = with(density) { (5f * s).dp.toPx() }
    val markerRadius   = with(density) { (7f * s).dp.toPx() }

    // Pre-sort once per data change — avoids a list allocation + sort on every draw frame.
    val sortedTidePoints = remember(tidePoints) { tidePoints.sortedBy { it.minutes } }
    // Kept sorted so that drawTideChart can pair consecutive peaks for the progress label and draw
    // them in time order.
    val sortedPeaks      = remember(peaks)       { peaks.sortedBy { it.minutes } }

    // Auto-scale to data so the curve always fills the chart body
    val minHeight      = sortedTidePoints.minOfOrNull { it.height } ?: 0.0
    // The top of the scale is at least 0.5 m, and the span is at least 0.01. Heights 0.2 to 0.3
    // therefore map onto 0.2 to 0.5 (span 0.3), and a flat series still avoids a division by zero
    // in the y mapping.
    val maxHeight      = sortedTidePoints.maxOfOrNull { it.height }?.coerceAtLeast(0.5) ?: 2.0
    val heightSpan     = (maxHeight - minHeight).coerceAtLeast(0.01)

    // Subsample the tide curve to roughly 150 points.
    val step = (sortedTidePoints.size / 150).coerceAtLeast(1)
    // step is the integer count ÷ 150, at least 1. 1440 points give step 9 and 160 kept points,
    // while 299 points give step 1 and keep all. Only the curve uses this thinned list; the height
    // under the cursor is interpolated from the full sorted list.
    val sampledPoints = sortedTidePoints.filterIndexed { i, _ -> i % step == 0 }

    // The canvas has a fixed height of 360 dp × scale. drawTideChart reserves 140 dp × scale at
    // the top for the cursor labels and 30 dp × scale at the bottom for the hour axis.
    Canvas(
        modifier = Modifier.fillMaxWidth().height((360.dp * s))
            .pointerInput(sortedTidePoints.size) {
                // The gesture coroutine restarts only when the point count changes. Each gesture
                // runs awaitTideDrag, which reports hours in 0..24 to onDragUpdate.
                awaitEachGesture {
                    awaitTideDrag(onDragUpdate)
                }
            },
        onDraw = { drawTideChart(s, sampledPoints, curveStroke, solunarWindows, gridStroke, sortedPeaks, markerRadius, peakDotRadius, peakTimeTextSize, peakHeightTextSize, hourTextSize, hourOverride, currentHour, sortedTidePoints, dashLength, nowDotRadius, nowMainTextSize, minHeight, heightSpan, nowSubTextSize) },
    )
}

// Reports the pointer's horizontal position for the initial touch and every drag move.
private suspend fun AwaitPointerEventScope.tidePaneDrag(
    onDragUpdate: (Double) -> Unit,
) {
    val down = awaitFirstDown()
    onDragUpdate(down.position.x.toDouble())
    drag(down.id) { change ->
        change.consume()
        onDragUpdate(change.position.x.toDouble())
    }
}

/**
 * Builds one cubic Bézier per pair of neighbours, and the curve passes through every point. At the
 * ends the missing neighbour is the end point itself. For (0,0),(10,10),(20,0), the first segment
 * has controls (1.67,1.67) and (6.67,10). Fewer than two points return an empty path.
 */
private fun catmullRomPath(pts: List<Offset>): Path {
    val path = Path()
    if (pts.size < 2) return path
    path.moveTo(pts[0].x, pts[0].y)
    for (i in 0 until pts.size - 1) {
        val p0 = pts[maxOf(0, i - 1)]
        val p1 = pts[i]
        val p2 = pts[i + 1]
        val p3 = pts[minOf(pts.size - 1, i + 2)]
        // Catmull-Rom tangents turned into cubic Bézier control points
        path.cubicTo(
            p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f,
            p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f,
            p2.x, p2.y,
        )
    }
    return path
}

private fun interpolateHeight(hour: Double, sorted: List<TidePoint>): Double {
    if (sorted.isEmpty()) return 0.0
    // The hour is truncated to a whole minute. Points are assumed sorted by minutes, and the first
    // pair that brackets the target is used.
    val target = (hour * 60).toInt()
    for (i in 0 until sorted.size - 1) {
        val a = sorted[i]; val b = sorted[i + 1]
        if (a.minutes <= target && b.minutes >= target) {
            // Linear blend between the bracketing points. With a at 600 min and 1.0 m, b at 660
            // min and 1.6 m, and hour 10.25 (target 615), frac is 0.25 and the result is 1.15 m.
            // Two points at the same minute give frac 0, which means a's height.
            val frac = if (b.minutes > a.minutes) (target - a.minutes).toDouble() / (b.minutes - a.minutes) else 0.0
            return a.height * (1 - frac) + b.height * frac
        }
    }
    // A target that no pair brackets falls through to the last point's height, whether it lies
    // after the last point or before the first.
    return sorted.last().height
}

private fun interpolateSpeed(hour: Double, sorted: List<TidePoint>): Double {
    if (sorted.isEmpty()) return 0.0
    val target = (hour * 60).toInt()
    // Nearest point's speed, with no blending. On a tie, minByOrNull keeps the earlier element in
    // list order.
    return sorted.minByOrNull { Math.abs(it.minutes - target) }?.speed ?: 0.0
}

private fun isRisingFromPeaks(hour: Double, sortedPeaks: List<PeakPoint>): Boolean {
    // With fewer than two peaks there is no interval, so the arrow defaults to rising.
    if (sortedPeaks.size < 2) return true
    for (i in 0 until sortedPeaks.size - 1) {
        val h1 = sortedPeaks[i].minutes / 60.0
        val h2 = sortedPeaks[i + 1].minutes / 60.0
        // Water rises between a low peak and the next high, so the answer is "the earlier peak is
        // not high". A time equal to a shared peak time belongs to the earlier pair, because that
        // pair matches first.
        if (hour >= h1 && hour <= h2) return !sortedPeaks[i].isHigh
    }
    // After the last peak, or before the first one, the decision falls back to the last peak's
    // type.
    return !sortedPeaks.last().isHigh
}

private fun computeTideProgress(hour: Double, sortedPeaks: List<PeakPoint>): TideProgress {
    if (sortedPeaks.size < 2) {
        // With a single high peak this gives falling; with no peaks or a single low peak it gives
        // rising. Either way the label shows the mid value 5.
        val rising = sortedPeaks.firstOrNull()?.isHigh != true
        return TideProgress(rising, 5, if (rising) "涨5分潮" else "落5分潮")
    }
    for (i in 0 until sortedPeaks.size - 1) {
        val h1 = sortedPeaks[i].minutes / 60.0
        val h2 = sortedPeaks[i + 1].minutes / 60.0
        if (hour >= h1 && hour <= h2) {
            val isRising = sortedPeaks[i].isHigh == false
            // Fraction of the way through the interval between the bracketing peaks, 0 at the
            // first peak and 1 at the second.
            val t = (hour - h1) / (h2 - h1)
            // A cosine ease, so progress changes slowly near the peaks and fastest mid-interval. t
            // = 0.5 gives 0.5 (phase 5), and t = 0.1 gives about 0.024, which truncates to 0 and
            // is raised to phase 1. If two peaks share a time, t is NaN; NaN.toInt() is 0, so the
            // phase becomes 1.
            val raw = (1.0 - cos(PI * t)) / 2.0
            val phase = (raw * 10).toInt().coerceIn(1, 10)
            val label = when {
                // Phase 10 occurs only at t = 1, the second peak itself: that is "满潮" at the top
                // of a rise and "干潮" at the bottom of a fall. Any other phase gets the numbered
                // rising or falling label.
                phase == 10 -> if (isRising) "满潮" else "干潮"
                isRising -> "涨${phase}分潮"
                else -> "落${phase}分潮"
            }
            return TideProgress(isRising, phase, label)
        }
    }
    // Times after the last peak, or before the first, get the mid value 5, with the direction
    // taken from the last peak as in isRisingFromPeaks.
    val last = sortedPeaks.last()
    val rising = last.isHigh == false
    return TideProgress(rising, 5, if (rising) "涨5分潮" else "落5分潮")
}

private fun parseSolunarWindows(solunar: SolunarData?): List<Pair<Double, Double>> {
    // Matches times of the form "H:MM" or "HH:MM" anywhere in a string, so separators and other
    // text around them do not matter.
    val timeRe = Regex("""(\d{1,2}):(\d{2})""")
    return (solunar?.major ?: emptyList()).plus(solunar?.minor ?: emptyList()).mapNotNull { range ->
        val p = timeRe.findAll(range).toList()
        // Only the first two times in each string are used, and strings with fewer than two are
        // dropped. Major windows come first, then minor. "05:30-07:30" becomes (5.5, 7.5). An end
        // earlier than the start marks a window that crosses midnight; callers handle that case.
        if (p.size >= 2) {
            val s = p[0].groupValues[1].toDouble() + p[0].groupValues[2].toDouble() / 60.0
            val e = p[1].groupValues[1].toDouble() + p[1].groupValues[2].toDouble() / 60.0
            s to e
        } else null
    }
}

private fun formatSolunarTime(raw: String): String {
    val timeRe = Regex("""\d{1,2}:\d{2}""")
    val times = timeRe.findAll(raw).map { it.value }.toList()
    return if (times.size >= 2) "${times[0]}  →  ${times[1]}" else raw
}

private fun computeDisplayScore(score: FishingScoreResponse, selIdx: Int): Int {
    // Averages the hourly scores of every whole hour touched by the window, ends included. (5.5,
    // 7.5) uses hours 5, 6 and 7, while the wrapping (22.5, 1.25) uses 22, 23, 0 and 1. Hours with
    // no entry are skipped, and if none match the result is 0. The mean is rounded to the nearest
    // integer.
    fun windowScore(response: FishingScoreResponse, w: Pair<Double, Double>): Int {
        val hours = if (w.second >= w.first) {
            (w.first.toInt()..w.second.toInt()).toList()
        } else {
            ((w.first.toInt()..23).toList() + (0..w.second.toInt()).toList())
        }
        return hours.mapNotNull { h -> response.hourlyScores.find { it.hour == h }?.score }
            .let { if (it.isNotEmpty()) it.sum().toDouble().div(it.size).roundToInt() else 0 }
    }

    // No hourly data gives 0. No parsable windows gives the mean of all hourly scores, truncated
    // rather than rounded.
    if (score.hourlyScores.isEmpty()) return 0
    val windows = parseSolunarWindows(score.solunar)
    if (windows.isEmpty()) return score.hourlyScores.map { it.score }.average().toInt()
    // Offset 0 means today. Today's score follows the clock in the Asia/Shanghai zone: first a
    // window containing now, crossing midnight if end < start; else the next window to start; else
    // the last listed window.
    if (selIdx == 0) {
        // Today: score the window active now, else the next one to start
        val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
        val nowH = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0
        val active = windows.firstOrNull { (s, e) -> if (e >= s) nowH >= s && nowH <= e else nowH >= s || nowH <= e }
        val next = windows.filter { it.first > nowH }.minByOrNull { it.first }
        return windowScore(score, active ?: next ?: windows.last())
    }
    // Any other day shows the best window's score.
    return windows.maxOfOrNull { windowScore(score, it) } ?: 0
}

@Composable
private fun TideEventCards(events: List<PeakPoint>) {
    val ws = LocalWeatherScale.current
    if (events.isEmpty()) return
    // Sorted afresh on each recomposition. Peaks are shown left to right by time, whatever order
    // the response uses.
    val sorted = events.sortedBy { it.minutes }
    Row(
        modifier = Modifier.fillMaxWidth().iOSCard(s = ws),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Each peak gets an equal-weight column with a minimum height. The coloured bar at the
        // bottom is blue for a high peak and red for a low one, each with its own alpha.
        sorted.forEachIndexed { index, event ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 74.dp * ws),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Weighted spacer takes the spare height above the value block.
                Spacer(Modifier.weight(1f).defaultMinSize(minHeight = 16.dp * ws))
                Row(horizontalArrangement = Arrangement.spacedBy(1.dp * ws), verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = String.format(Locale.ROOT, "%.2f", event.height),
                        color = TideTextPrimary,
                        fontSize = 17.sp * ws,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.4f).sp * ws,
                    )
                    Text("m", modifier = Modifier.padding(bottom = 1.dp * ws), color = TideTextSecondary, fontSize = 11.sp * ws)
                }
                Spacer(Modifier.height(5.dp * ws))
                Text(event.time, color = TideTextSecondary, fontSize = 12.sp * ws)
                Spacer(Modifier.height(10.dp * ws))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp * ws)
                        .background((if (event.isHigh) TideBlue else Color(0xFFE04545)).copy(alpha = if (event.isHigh) 0.35f else 0.28f))
                )
            }
            // Dividers go only between columns, so n peaks get n − 1 dividers, and a single peak
            // gets none.
            if (index < sorted.size - 1) {
                Box(
                    Modifier
                        .width(0.5.dp * ws)
                        .height(58.dp * ws)
                        .align(Alignment.CenterVertically)
                        .background(Color(0x0F3C3C43))
                )
            }
        }
    }
}

// ── 日出日落卡片 ──────────────────────────────────────

private val SunriseColor = Color(0xFFF4A800)

private val SunsetColor  = Color(0xFFD95B5B)

private val MoonColor    = Color(0xFFB89040)

@Composable
private fun SunMoonCard(
    sunmoon: SunmoonResponse?,
    fishingData: FishingScoreResponse?
) {
    // 布局：日出 | 日落，月出 | 月落，最后一行为月相图 + 月相名 + 潮型 + 农历信息
    val fontScale = LocalWeatherScale.current
    // A null response or null data still draws the card, with "--:--" in every time cell.
    val data = sunmoon?.data
    // Blank tide-type strings hide the "｜ type · activity" part of the moon row below; the
    // activity also needs a non-blank type to be shown.
    val tideTypeStr  = fishingData?.tideType?.tideType ?: ""
    val tideActivity = fishingData?.tideType?.activity ?: ""
    // 月相名、月相百分比、距新月天数，只在首次组合时计算
    val (moonName, moonLight, daysToNew) = remember { calculateMoonPhase() }
    // 今日农历文字，本地计算
    val lunarDayText = remember {
        // The lunar text, like the remembered moon phase above, is computed from the device's
        // current date and not from the selected day, so it does not change when another date is
        // picked.
        val cal = Calendar.getInstance()
        val (_, lunarText) = getLunarDayInfo(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH))
        lunarText
    }

    // Corner radius follows the font scale; at scale 1.2 it is 18dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .iOSCard(s = fontScale)
    ) {
        // ── Row1: 日出 | 日落 ──────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
        ) {
            // 日出
            SunMoonCell(
                icon  = { Icon(Icons.Default.WbSunny, null,
                    modifier = Modifier.size((28 * fontScale).dp),
                    tint = SunriseColor) },
                primary = data?.sunrise ?: "--:--",
                secondary = "日出",
                modifier = Modifier.weight(1f)
            )
            // 垂直分隔线
            Box(modifier = Modifier.width((0.5f * fontScale).dp).fillMaxHeight()
                .background(Color(0x123C3C43)))
            // 日落
            SunMoonCell(
                icon  = { Icon(Icons.Default.WbSunny, null,
                    modifier = Modifier.size((28 * fontScale).dp),
                    tint = SunsetColor) },
                primary = data?.sunset ?: "--:--",
                secondary = "日落",
                modifier = Modifier.weight(1f)
            )
        }

        // 行间分割线
        Box(modifier = Modifier.fillMaxWidth().height((0.5f * fontScale).dp)
            .background(Color(0x123C3C43)))

        // ── Row2: 月出 | 月落 ──────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
        ) {
            // 月出（空白时显示占位）
            SunMoonCell(
                icon  = { Icon(Icons.Default.NightsStay, null,
                    modifier = Modifier.size((28 * fontScale).dp),
                    tint = MoonColor) },
                primary = data?.moonrise?.ifBlank { "--:--" } ?: "--:--",
                secondary = "月出",
                modifier = Modifier.weight(1f)
            )
            // Each 0.5 dp divider fills the row height, which works because the row measures with
            // IntrinsicSize.Min.
            Box(modifier = Modifier.width((0.5f * fontScale).dp).fillMaxHeight()
                .background(Color(0x123C3C43)))
            // 月落（图标颜色减淡）
            SunMoonCell(
                icon  = { Icon(Icons.Default.NightsStay, null,
                    modifier = Modifier.size((28 * fontScale).dp),
                    tint = MoonColor.copy(alpha = 0.72f)) },
                primary = data?.moonset?.ifBlank { "--:--" } ?: "--:--",
                secondary = "月落",
                modifier = Modifier.weight(1f)
            )
        }

        Box(modifier = Modifier.fillMaxWidth().height((0.5f * fontScale).dp)
            .background(Color(0x153C3C43)))

        // ── Row3: 月相图 + 月相与潮型信息 ──────────────────
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = (18 * fontScale).dp, vertical = (16 * fontScale).dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The illumination value is the percentage from calculateMoonPhase; the canvas clamps
            // it to 0..100 before use.
            MoonPhaseCanvas(moonName, moonLight)
            Spacer(modifier = Modifier.width((12 * fontScale).dp))
            Column(verticalArrangement = Arrangement.spacedBy((3 * fontScale).dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy((6 * fontScale).dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(moonName, fontSize = (15f * fontScale).sp, fontWeight = FontWeight.Bold)
                    // 潮型与活动度仅在有值时显示
                    if (tideTypeStr.isNotBlank()) {
                        Text("｜", color = TideTextSecondary, fontSize = (fontScale * 13f).sp)
                        Text(tideTypeStr, color = TideTextSecondary, fontSize = (fontScale * 13f).sp)
                        if (tideActivity.isNotBlank()) {
                            Text("·", color = TideTextSecondary, fontSize = (fontScale * 13f).sp)
                            Text(tideActivity, color = TideTextSecondary, fontSize = (fontScale * 13f).sp)
                        }
                    }
                }
                // Example: "初八 · 月相 52% · 距新月 21 天". The lunar text comes from getLunarDayInfo,
                // and both numbers come from calculateMoonPhase.
                Text("$lunarDayText · 月相 $moonLight% · 距新月 $daysToNew 天",
                    color = TideTextSecondary, fontSize = (fontScale * 12f).sp)
            }
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun SunMoonCell(
    icon: @Composable () -> Unit,
    primary: String,
    secondary: String,
    modifier: Modifier,
) {
    val s = LocalWeatherScale.current
    Row(
        modifier = modifier.padding(horizontal = 18.dp * s, vertical = 14.dp * s),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon slot is a fixed 38 dp × scale box, so the sun and moon icons line up across the
        // rows whatever their own size.
        Box(Modifier.size(38.dp * s), contentAlignment = Alignment.Center) { icon() }
        Spacer(Modifier.width(13.dp * s))
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(3.dp * s),
        ) {
            Text(primary, fontSize = (16f * s).sp, fontWeight = FontWeight.Bold)
            Text(secondary, fontSize = (12f * s).sp, color = TideTextSecondary, fontWeight = FontWeight.Medium)
        }
        // The trailing weighted spacer pushes the icon and text to the start of the cell's half of
        // the row.
        Spacer(Modifier.weight(1f))
    }
}

// Fish activity card: draws the title, the activity score ring and the
// solunar major and minor period blocks separated by a hairline divider.
@Composable
private fun FishActivityCard(response: FishingScoreResponse, selIdx: Int = 0) {
    val s = LocalWeatherScale.current
    // Recomputed on every recomposition. For today it reads the clock each time, so the score can
    // change to another window while the pane stays open.
    val displayScore = computeDisplayScore(response, selIdx)

    Column(
        modifier              = Modifier.fillMaxWidth(),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start,
    ) {
        Text(
            text       = "鱼类活性",
            color      = TideTextSecondary,
            fontSize   = (11f * s).sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (0.9f * s).sp,
            modifier   = Modifier.padding(
                start  = (16f * s).dp, top = 0.dp,
                end    = (16f * s).dp, bottom = (8f * s).dp,
            ),
        )
        // Here the card passes its own padding (14 dp × scale horizontally, 0 vertically); the
        // other cards use iOSCard's unscaled defaults.
        Row(
            modifier              = Modifier
                .fillMaxWidth()
                .iOSCard((14f * s).dp, (0f * s).dp, s)
                .padding(horizontal = (16f * s).dp, vertical = (18f * s).dp),
            horizontalArrangement = Arrangement.spacedBy((14f * s).dp),
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            FishScoreRing(displayScore)

            Column(
                modifier              = Modifier.weight(1f).padding(start = (10f * s).dp),
                verticalArrangement   = Arrangement.spacedBy((10f * s).dp),
                horizontalAlignment   = Alignment.Start,
            ) {
                // Without solunar data the column is empty. With data, the hairline divider is
                // drawn even when one of the two lists is empty. Major periods get the four-fish
                // block and minor periods the two-fish block.
                response.solunar?.let { solunar ->
                    if (solunar.major.isNotEmpty()) FishBlockView(solunar.major, 4)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height((0.5f * s).dp)
                            .background(Color(0xFF3C3C43).copy(alpha = 0.07f)),
                    )
                    if (solunar.minor.isNotEmpty()) FishBlockView(solunar.minor, 2)
                }
            }
        }
    }
}

// Fish score ring: a weather-scaled arc showing the score (out of 100), with the score number
// and a row of fish icons in its centre.
@Composable
private fun FishScoreRing(score: Int) {
    val scale = LocalWeatherScale.current
    // The ring stroke width in dp before scaling, shared by the track and the score arc.
    val fishRing = 7.5f
    Box(Modifier.size(68.dp * scale), contentAlignment = Alignment.Center) {
        // Score ring
        Canvas(Modifier.size(56.dp * scale)) {
            drawArc(Color(0xFFE5EEF6), startAngle = -90f, sweepAngle = 360f, useCenter = false,
                style = Stroke(width = (fishRing * scale).dp.toPx(), cap = StrokeCap.Round))
            // The sweep is proportional to the score out of 100: 72 gives 259.2°, starting at 12
            // o'clock and running clockwise.
            drawArc(TideBlue, startAngle = -90f, sweepAngle = 360f * (score / 100f), useCenter = false,
                style = Stroke(width = (fishRing * scale).dp.toPx(), cap = StrokeCap.Round))
        }
        // Score number with fish icons below
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp * scale),
        ) {
            Text(
                "$score",
                color = TideTextPrimary,
                fontSize = (18 * scale).sp,
                fontWeight = FontWeight.Bold,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(1.dp * scale))
            {
                // The centre fish is larger and less transparent than its two neighbours, giving a
                // small symmetric group under the number.
                FishIconComposable(0.4f, false, 0.35f)
                FishIconComposable(0.58f, false, 0.5f)
                FishIconComposable(0.4f, false, 0.35f)
            }
        }
    }
}

@Composable
private fun FishBlockView(
    periods: List<String>,
    fishCount: Int
) {
    val s = LocalWeatherScale.current
    val iconSize = 18.dp * s
    val iconGap = 10.dp * s
    val rowSpacing = -5.dp * s  // 鱼图标行间距：负值实现上下重叠
    // Twice the icon size plus the gap, 46 dp at scale 1. Every icon row in the block uses this
    // width, so centred and end-aligned fish line up.
    val blockWidth = iconSize * 2 + iconGap

    val timeRegex = Regex("\\d{1,2}:\\d{2}")

    // Any fishCount other than 4 draws the two-fish layout; the count is not otherwise checked.
    Row(
        horizontalArrangement = Arrangement.spacedBy(24.dp * s),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ——— 左侧：鱼图标 ———
        if (fishCount == 4) {
            // fishCount == 4: 上方1条鱼，中间2条左右分开，下方1条 — 4条鱼
            Column(
                verticalArrangement = Arrangement.spacedBy(rowSpacing),
                horizontalAlignment = Alignment.Start
            ) {
                // 上方行：1条鱼
                Box(modifier = Modifier.width(blockWidth), contentAlignment = Alignment.Center) {
                    FishIconComposable(sizeScale = 0.8f)
                }
                // 中间行：2条鱼左右分开
                Row(
                    modifier = Modifier.width(blockWidth),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    FishIconComposable(sizeScale = 0.8f)
                    FishIconComposable(sizeScale = 0.8f)
                }
                // 下方行：1条鱼
                Box(modifier = Modifier.width(blockWidth), contentAlignment = Alignment.Center) {
                    FishIconComposable(sizeScale = 0.8f)
                }
            }
        } else {
            // 其他情况: 上方居中1条鱼 + 下方靠右1条鱼
            Column(
                verticalArrangement = Arrangement.spacedBy(rowSpacing),
                horizontalAlignment = Alignment.Start
            ) {
                Box(modifier = Modifier.width(blockWidth), contentAlignment = Alignment.Center) {
                    FishIconComposable(sizeScale = 0.8f)
                }
                // 下方靠右：1条鱼
                Box(modifier = Modifier.width(blockWidth), contentAlignment = Alignment.CenterEnd) {
                    FishIconComposable(sizeScale = 0.8f)
                }
            }
        }

        // ——— 右侧：两行时间 + Solunar底部小字 ———
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp * s),
            horizontalAlignment = Alignment.Start
        ) {
            // At most two periods are listed. An entry with two or more times shows "start → end"
            // with tabular figures, so the digits line up; anything else is shown as raw text.
            periods.take(2).forEach { item ->
                val times = timeRegex.findAll(item).map { it.value }.toList()
                if (times.size >= 2) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp * s),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = times[0],
                            color = TideTextPrimary,
                            fontSize = (15 * s).sp,
                            fontWeight = FontWeight.Bold,
                            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum")
                        )
                        SolunarArrow()
                        Text(
                            text = times[1],
                            color = TideTextPrimary,
                            fontSize = (15 * s).sp,
                            fontWeight = FontWeight.Bold,
                            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum")
                        )
                    }
                } else {
                    Text(
                        text = item,
                        color = TideTextPrimary,
                        fontSize = (15 * s).sp,
                        fontWeight = FontWeight.Bold,
                        style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum")
                    )
                }
            }
            // Solunar 底部小字
            Text(
                text = "Solunar",
                modifier = Modifier.padding(top = 1.dp * s),
                color = TideTextSecondary,
                fontSize = (11 * s).sp
            )
        }
    }
}

@Composable
private fun SolunarArrow(modifier: Modifier = Modifier) {
    val scale = LocalWeatherScale.current
    Canvas(modifier.size(width = 22.dp * scale, height = 9.dp * scale)) {
        val lineY = size.height / 2f
        // Pixel values are computed at scale 1 and then multiplied by scale, which equals
        // converting the scaled dp.
        val stroke = 1.8f.dp.toPx() * scale
        val left = 4.dp.toPx() * scale
        // The line is inset 4 dp × scale from both edges, leaving room for the round caps and the
        // head.
        val right = size.width - 4.dp.toPx() * scale
        // Main line.
        drawLine(TideTextSecondary, Offset(left, lineY), Offset(right, lineY), strokeWidth = stroke, cap = StrokeCap.Round)
        // Arrowhead at right.
        val headLen = 4.dp.toPx() * scale
        val headSpread = 2.8f.dp.toPx() * scale
        // Both head strokes end at the right tip, starting headLen back and headSpread above or
        // below the line.
        drawLine(TideTextSecondary, Offset(right - headLen, lineY - headSpread), Offset(right, lineY), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(TideTextSecondary, Offset(right - headLen, lineY + headSpread), Offset(right, lineY), strokeWidth = stroke, cap = StrokeCap.Round)
    }
}

@Composable
private fun FishIconComposable(opacity: Float = 0.72f, large: Boolean = false, sizeScale: Float = 1f, modifier: Modifier = Modifier) {
    // Final size is base × weather scale × sizeScale: 18 dp × 1 × 0.8 gives 14.4 dp. The colour is
    // a fixed grey whose alpha is the opacity argument.
    val size = if (large) 22 else 18
    SfIconFishFill(
        Color(0xFF505058).copy(alpha = opacity),
        modifier,
        size.dp * LocalWeatherScale.current * sizeScale,
    )
}

@Composable
private fun MoonPhaseCanvas(phase: String, illumination: Int) {
    val s = LocalWeatherScale.current

    // The phase is recognised by substring. Names from moonPhaseTypeText containing "亏", "下弦" or
    // "残" count as waning, so 亏凸月, 下弦月 and 残月 are lit on the left. Every other partial phase is
    // lit on the right.
    val isNew = phase.contains("新月")
    val isFull = phase.contains("满月")
    val isWaning = phase.contains("亏") || phase.contains("下弦") || phase.contains("残")
    // An illumination outside 0..100 is clamped, so the terminator offset stays within ±radius.
    val illumFrac = (illumination / 100f).coerceIn(0f, 1f)

    val moonSize = 44.dp * s
    val moonShadow = 3.dp * s

    Box(
        modifier = Modifier.size(moonSize).shadow(
            elevation = moonShadow, shape = CircleShape, ambientColor = Color.Transparent,
            spotColor = Color.Black.copy(alpha = 0.15f)
        ).clip(CircleShape)
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val radius = size.minDimension / 2f
            val cx = size.width / 2f
            val cy = size.height / 2f

            // Base disc and lit surface gradients
            val outerBrush = Brush.linearGradient(
                colors = listOf(Color(0xFFDCD7C3), Color(0xFFB4AFA0)),
                start = Offset.Zero, end = Offset(size.width, size.height)
            )
            val litBrush = Brush.linearGradient(
                colors = listOf(Color(0xFFEBE6D2), Color(0xFFC8C3AF)),
                start = Offset.Zero, end = Offset(size.width, size.height)
            )
            // The darker base disc shows through wherever the lit shape is not drawn.
            drawCircle(brush = outerBrush, radius = radius)

            // Lit portion of the disc
            if (!isNew) {
                // 满月 fills the whole disc with the lit brush and skips the terminator path; 新月
                // skips lit drawing entirely.
                if (isFull) {
                    drawCircle(brush = litBrush, radius = radius)
                } else {
                    // The control point sits at twice the wanted offset because a quadratic curve
                    // reaches only halfway to it at its midpoint. With radius 20 and illumFrac
                    // 0.25 on the non-isWaning side, termX is cx + 20 and the terminator bulges to
                    // cx + 10; at 0.5 it is a straight line through cx.
                    val termX = (if (!isWaning) radius * (1f - illumFrac * 2f) else -radius * (1f - illumFrac * 2f)) * 2f + cx

                    // Single path: a semicircle closed by the terminator curve
                    val shadowPath = Path()
                    // The lit shape starts at the top. Its outer arc starts at −90°, which is 12
                    // o'clock in Compose angles. It sweeps +180° through 3 o'clock for waxing
                    // phases, or −180° through 9 o'clock for waning ones, ending at the bottom.
                    shadowPath.moveTo(cx, cy - radius) // top

                    // Outer semicircle: top → bottom
                    shadowPath.arcTo(
                        rect = Rect(cx - radius, cy - radius, cx + radius, cy + radius),
                        startAngleDegrees = -90f,
                        sweepAngleDegrees = if (!isWaning) 180f else -180f,
                        forceMoveTo = false
                    )

                    // Terminator curve: bottom → top
                    shadowPath.quadraticTo(termX, cy, cx, cy - radius)
                    // The quadratic curve back to the top closes the shape. With illumFrac 0.25 it
                    // bulges toward the lit edge, giving a crescent; with 0.75, termX moves to the
                    // opposite side and gives a gibbous shape.
                    shadowPath.close()

                    drawPath(path = shadowPath, brush = litBrush)
                }
            }

            // New moon fully dark
            if (isNew) {
                // The new-moon overlay darkens the base disc to 85% black, instead of leaving it
                // bare.
                drawCircle(
                    color = Color.Black.copy(alpha = 0.85f),
                    radius = radius
                )
            }

            // 裁剪月面陨石坑
            val moonClip = Path().apply {
                addOval(Rect(cx - radius, cy - radius, cx + radius, cy + radius))
            }
            // The canvas is saved before clipping to the disc and restored in finally, so the clip
            // cannot leak to the border drawn afterwards even if a crater draw throws.
            val drawContext = this.drawContext
            val savedSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.clipPath(moonClip)

                // Crater offset and size in dp, with its shade alpha
                class Crater(val dx: Float, val dy: Float, val sz: Float, val a: Float)

                // The offsets and sizes are in dp and scaled like everything else, so the craters
                // keep their place on the disc at any weather scale.
                for (crater in listOf(
                    Crater(-8f, -6f, 12f, 0.08f),
                    Crater(6f, 8f, 8f, 0.06f),
                    Crater(-5f, 10f, 6f, 0.05f)
                )) {
                    drawCircle(
                        color = Color.Black.copy(alpha = crater.a),
                        radius = ((crater.sz / 2f).dp * s).toPx(),
                        center = Offset(
                            (crater.dx.dp * s).toPx() + cx,
                            (crater.dy.dp * s).toPx() + cy
                        )
                    )
                }
            } finally {
                drawContext.canvas.restore()
                drawContext.size = savedSize
            }

            // Thin border
            drawCircle(
                color = Color.White.copy(alpha = 0.30f),
                radius = radius,
                style = Stroke(width = (1.dp * s).toPx())
            )
        }
    }
}

private fun calculateMoonPhase(): Triple<String, Int, Int> {
    // Reference new moon epoch: 2000-01-06 18:20 UTC
    val knownNewMoonMs = 947_182_800_000L
    val synodicMonthMs = 2_551_442_861L   // 29.53 days
    val now = System.currentTimeMillis()
    val elapsed = now - knownNewMoonMs
    // Phase ratio in 0..1: the time since the reference new moon modulo one synodic month, divided
    // by that month.
    val phaseRatio = (elapsed % synodicMonthMs).toDouble() / synodicMonthMs

    // Illumination: 0% at new, 100% at full, 50% at quarters
    val illumination = ((1 - cos(phaseRatio * 2 * PI)) / 2 * 100).toInt()

    // Days until the next new moon
    val daysSinceNew = phaseRatio * 29.53058867
    // Truncated whole days until the next new moon: 20.2 days since new gives 29.53 − 20.2 = 9.33,
    // which truncates to 9 days. Illumination uses (1 − cos 2π·ratio)/2, so a ratio of 0.25 gives
    // 50%.
    val daysToNextNew = (29.53058867 - daysSinceNew).toInt().coerceAtLeast(0)

    val phase = moonPhaseTypeText(daysSinceNew)

    return Triple(phase, illumination, daysToNextNew)
}

private fun moonPhaseTypeText(age: Double): String {
    // The age in days is mapped to a name by ascending thresholds. An age of 15.3 falls in the
    // 14–17 band and gives "满月". Ages of 29 days or more wrap back to "新月", as do ages under 1.
    return when {
        age < 1.0 -> "新月"
        age < 6.5 -> "蛾眉月"
        age < 10.0 -> "上弦月"
        age < 14.0 -> "盈凸月"
        age < 17.0 -> "满月"
        age < 21.0 -> "亏凸月"
        age < 24.5 -> "下弦月"
        age < 29.0 -> "残月"
        else -> "新月"
    }
}

private fun moonPhaseEmoji(phase: String): String {
    return when {
        phase.contains("新月") -> "🌑"
        phase.contains("峨眉") || phase.contains("蛾眉") || phase.contains("朔") -> "🌒"
        phase.contains("上弦") -> "🌓"
        phase.contains("盈凸") -> "🌔"
        phase.contains("满月") -> "🌕"
        phase.contains("亏凸") -> "🌖"
        phase.contains("下弦") -> "🌗"
        phase.contains("残月") -> "🌘"
        else -> "🌕"
    }
}

/**
 * 风况迷你卡片：高德地图标注点实景 + 阵风热力层 + 粒子矢量风场，
 * 右上角显示风速，整张卡片可点击。
 */
@Composable
private fun WindMiniCard(
    weatherInfo: TideWeatherInfo?,
    station: TideStation?,
    onClick: () -> Unit = {}
) {
    val s = LocalWeatherScale.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A single-slot array so that the AndroidView factory, the lifecycle observer and onDispose
    // can all reach the same MapView. The observer is registered before the view exists and simply
    // ignores events until the slot is filled.
    val mapViewHolder = remember { Array<MapView?>(1) { null } }

    val angleDeg = weatherInfo?.let { windDirToDeg(it.windDir) } ?: 0f
    val windScale = weatherInfo?.windScale?.toFloat() ?: 0f
    // Missing weather leaves the direction, scale and speed at 0; the speed label then reads "--".
    val windSpeedKmh = weatherInfo?.windSpeed?.toFloat() ?: 0f

    // 地图挂载推迟 400ms 再进行。
    var mapMounted by remember { mutableStateOf(false) }
    // Runs each time the card enters composition, so the map box stays empty for the first 400 ms
    // every time the pane is shown again.
    LaunchedEffect(Unit) {
        delay(400L)
        mapMounted = true
    }

    // 让 MapView 跟随真实生命周期 resume/pause，退出组合时移除观察者并销毁 MapView。
    DisposableEffect(lifecycleOwner) {
        // Keyed on the lifecycle owner. If the owner changes, the old observer is removed and the
        // current MapView is destroyed; a new view appears only if the factory runs again.
        val observer = LifecycleEventObserver { _, event ->
            val mv = mapViewHolder[0] ?: return@LifecycleEventObserver
            when (event) {
                Lifecycle.Event.ON_RESUME -> mv.onResume()
                Lifecycle.Event.ON_PAUSE -> mv.onPause()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // onDispose destroys the map and clears the slot, so a later event cannot reach a
        // destroyed view.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            mapViewHolder[0]?.onDestroy()
            mapViewHolder[0] = null
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            "标点风向",
            color = TideTextSecondary,
            fontSize = (11 * s).sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (0.9f * s).sp,
            modifier = Modifier.padding(horizontal = 16.dp * s, vertical = 8.dp * s)
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp * s, end = 14.dp * s, bottom = 8.dp * s)
                .height(133.dp * s)
                .shadow(3.dp * s, RoundedCornerShape(15.dp * s), ambientColor = Color.Black.copy(alpha = 0.03f), spotColor = Color.Black.copy(alpha = 0.08f))
                .clip(RoundedCornerShape(15.dp * s))
                .border(BorderStroke(0.5f.dp * s, Color.Black.copy(alpha = 0.05f)), RoundedCornerShape(15.dp * s))
        ) {
            // The factory runs once per view instance. It calls onCreate with an empty bundle, and
            // calls onResume at once if the lifecycle is already RESUMED, because that event has
            // already passed and the observer will not see it. It shows satellite imagery and
            // turns off every map gesture and control, so taps reach the overlay. The update block
            // clears the map before centring at zoom 16 and adding a blue marker, so repeated
            // updates keep a single marker.
            if (station != null && mapMounted) {
                // 底层：高德地图 + 标注点
                AndroidView(
                    factory = { ctx ->
                        val mv = MapView(ctx)
                        mv.onCreate(Bundle())
                        mapViewHolder[0] = mv
                        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mv.onResume()
                        val aMap = mv.map
                        aMap.mapType = AMap.MAP_TYPE_SATELLITE // 卫星影像底图
                        aMap.uiSettings.isZoomControlsEnabled = false
                        aMap.uiSettings.isMyLocationButtonEnabled = false
                        aMap.uiSettings.isScrollGesturesEnabled = false
                        aMap.uiSettings.isZoomGesturesEnabled = false
                        aMap.uiSettings.isRotateGesturesEnabled = false
                        aMap.uiSettings.isTiltGesturesEnabled = false
                        mv
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { mv ->
                        val aMap = mv.map
                        aMap.clear()
                        aMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(station.latitude, station.longitude), 16f
                            )
                        )
                        aMap.addMarker(
                            MarkerOptions()
                                .position(LatLng(station.latitude, station.longitude))
                                .icon(BitmapDescriptorFactory.defaultMarker(
                                    BitmapDescriptorFactory.HUE_BLUE))
                        )
                    }
                )

                // ─── 阵风热力层 ───
                WindHeatmapLayer(windSpeedKmh)

                // ─── 矢量动力风场：20 颗粒子，按风向与风力流动 ───
                WindParticleLayer(
                    windDeg = angleDeg,
                    speedBase = windScale,
                    count = 20
                )

                // ─── 右上角风速标签（km/h 换算为 m/s），半透明黑底托盘 ───
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp * s)
                        .clip(RoundedCornerShape(8.dp * s))
                        .background(Color.Black.copy(alpha = 0.28f))
                        .border(BorderStroke(0.5f.dp * s, Color.White.copy(alpha = 0.18f)), RoundedCornerShape(8.dp * s))
                        .padding(horizontal = 8.dp * s, vertical = 4.dp * s)
                ) {
                    // km/h are converted to m/s and truncated: 18 km/h gives "5m/s". 3 km/h gives
                    // 0.83, which is greater than 0 and so is shown as "0m/s".
                    val speedMs = windSpeedKmh / 3.6
                    val speedText = if (speedMs > 0) "${speedMs.toInt()}m/s" else "--"
                    Text(
                        speedText,
                        color = Color.White,
                        fontSize = (15 * s).sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // 接管点击事件
                val interactionSource = remember { MutableInteractionSource() }
                // A transparent full-size box on top takes every tap on the card, including taps
                // over the map and the particle layers, and calls onClick without a ripple.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { onClick() }
                        )
                )
            }
        }
    }
}

// A lifecycle observer for a map view, and the coordinate helpers for the interactive tide chart.

// Forwards lifecycle events to the map view held in views[0] and stops observing on dispose.
private fun observeWindMiniCardLifecycle(
  owner: LifecycleOwner,
  views: Array<MapView?>,
  scope: DisposableEffectScope
): DisposableEffectResult {
  val observer = LifecycleEventObserver { _, event ->
    when (event) {
      Lifecycle.Event.ON_RESUME -> views[0]?.onResume()
      Lifecycle.Event.ON_PAUSE -> views[0]?.onPause()
      Lifecycle.Event.ON_DESTROY -> {
        views[0]?.onDestroy()
        views[0] = null
      }
      else -> {}
    }
  }
  owner.lifecycle.addObserver(observer)
  return scope.onDispose {
    owner.lifecycle.removeObserver(observer)
  }
}

// Maps an hour of the day (0..24) to an x position across the given width.
private fun interactiveTideChartXFor(width: Float, hour: Double): Float {
  // Linear mapping of 0..24 onto the width: with a width of 1080 px, hour 6 maps to 270 px. Hours
  // outside the range land off-canvas; they are not clamped here.
  return (hour / 24.0 * width).toFloat()
}

// Maps a tide height to a y position, inverted so higher water is drawn nearer the top,
// with a padding fraction kept free at both edges.
private fun interactiveTideChartYFor(
  minHeight: Double,
  heightSpan: Double,
  top: Float,
  pad: Float,
  chartH: Float,
  height: Double
): Float {
  // With top=0, pad=0.1 and chartH=200, a ratio of 0 gives 180 and 1 gives 20. A zero heightSpan
  // yields Infinity or NaN.
  return top + (pad + (1f - ((height - minHeight) / heightSpan).toFloat()) * (1f - 2f * pad)) * chartH
}

// ── iOS card modifier ──────────────────────────────────────────────────────

fun Modifier.iOSCard(
    horizontalPad: Dp = 14.dp,
    verticalPad: Dp = 8.dp,
    s: Float = 1f,
) = this
    .padding(horizontal = horizontalPad, vertical = verticalPad)
    .shadow(3.dp * s, RoundedCornerShape(15.dp * s),
        ambientColor  = Color.Black.copy(0.03f),
        spotColor     = Color.Black.copy(0.08f))
    .clip(RoundedCornerShape(15.dp * s))
    .background(Color.White)
    .border(0.5f.dp * s, Color.Black.copy(0.05f), RoundedCornerShape(15.dp * s))

/**
 * RGB and alpha parts of the paint for the large height label at the top of the chart, combined
 * with AndroidColor.argb in drawTideChart.
 */
private const val LabelR = 20
private const val LabelG = 20
private const val LabelB = 28
private const val LabelAlpha = 224

// Draws the interactive tide chart: the filled curve, grid, highlighted range bands,
// axis labels, peak markers and the current-time cursor.
private fun DrawScope.drawTideChart(
    scale: Float,
    sortedPoints: List<TidePoint>,
    curveStroke: Float,
    clipRanges: List<Pair<Double, Double>>,
    gridStroke: Float,
    sortedPeaks: List<PeakPoint>,
    markerRadius: Float,
    peakDotRadius: Float,
    peakTimeTextSize: Float,
    peakHeightTextSize: Float,
    hourTextSize: Float,
    nowHourOverride: Double?,
    currentHour: Double,
    heightPoints: List<TidePoint>,
    dashLength: Float,
    nowDotRadius: Float,
    nowMainTextSize: Float,
    minHeight: Double,
    heightSpan: Double,
    nowSubTextSize: Float,
) {
    // Vertical layout: 140 dp × scale at the top for the cursor labels and peak text, 30 dp ×
    // scale at the bottom for the hour axis, and the curve area in between. With the 360 dp canvas
    // at scale 1, chartH is 190 dp.
    val w = size.width
    val h = size.height
    val topPx = (140.dp * scale).toPx()
    val bottomPx = (30.dp * scale).toPx()
    val chartH = h - topPx - bottomPx

    // 10% of chartH is kept empty above the highest and below the lowest mapped height, so peak
    // markers are not cut by the edges of the area.
    val pad = 0.1f

    // Minutes become hours for x, and heights are mapped with the same minHeight and heightSpan
    // used for peaks and the cursor, so everything shares one scale.
    val scaled = sortedPoints.map { p ->
        Offset(
            x = interactiveTideChartXFor(w, p.minutes / 60.0),
            y = interactiveTideChartYFor(minHeight, heightSpan, topPx, pad, chartH, p.height),
        )
    }
    val curvePath = catmullRomPath(scaled)
    val fillPath = Path()
    // The fill is the curve closed down to the canvas's bottom corners, shaded from 55% alpha at
    // the top of the chart area to transparent at the bottom.
    fillPath.addPath(curvePath)
    fillPath.lineTo(w, h)
    fillPath.lineTo(0f, h)
    fillPath.close()
    drawPath(
        path = fillPath,
        brush = Brush.verticalGradient(
            colors = listOf(
                Color(0xFF5A96C8).copy(alpha = 0.55f),
                Color(0xFF78AFDC).copy(alpha = 0.28f),
                Color(0xFF78AFDC).copy(alpha = 0.0f),
            ),
            startY = topPx,
            endY = h,
        ),
    )

    // Cover the area above the curve with the page background
    val maskPath = Path()
    // The curve is closed up to the top corners and filled with PageBg, painting over everything
    // between the curve and the top edge before the outline is stroked.
    maskPath.addPath(curvePath)
    maskPath.lineTo(w, 0f); maskPath.lineTo(0f, 0f); maskPath.close()
    drawPath(maskPath, PageBg)
    drawPath(
        curvePath,
        color = Color(0xFF5F98CD).copy(alpha = 0.82f),
        style = Stroke(width = curveStroke, join = StrokeJoin.Round),
    )

    // Redraw the wave in red over each highlighted range
    for ((startHour, endHour) in clipRanges) {
        // Each solunar window restrokes the curve in red inside a full-height clip between its
        // hour positions. Anything 1 px wide or less is skipped, and so is a window whose end hour
        // is before its start, because its width is negative.
        val x1 = interactiveTideChartXFor(w, startHour)
        val x2 = interactiveTideChartXFor(w, endHour)
        if (x2 - x1 <= 1f) continue
        clipRect(x1, 0f, x2, h) {
            drawPath(
                curvePath,
                color = Color(0xFFFF3B30).copy(alpha = 0.55f),
                style = Stroke(width = curveStroke, join = StrokeJoin.Round),
            )
        }
    }

    // Vertical grid lines at 6, 12 and 18 h span only the curve area, not the label bands.
    listOf(6.0, 12.0, 18.0).forEach { hour ->
        val x = interactiveTideChartXFor(w, hour)
        drawLine(
            Color(0xFF3C5064).copy(alpha = 0.1f),
            Offset(x, topPx),
            Offset(x, topPx + chartH),
            strokeWidth = gridStroke,
        )
    }

    // Text is drawn on the native canvas with android.graphics.Paint, whose text sizes are the
    // pixel values passed in. The paints are created anew on every draw.
    val nc = drawContext.canvas.nativeCanvas

    // X-axis hour labels
    val hourPaint = AndroidPaint().apply {
        isAntiAlias = true
        textSize = hourTextSize
        color = AndroidColor.argb(0x61, 0x32, 0x41, 0x50)
        textAlign = AndroidPaint.Align.CENTER
    }
    listOf(0.0 to "00", 6.0 to "06", 12.0 to "12", 18.0 to "18", 24.0 to "24").forEach { (hr, lbl) ->
        val cx = interactiveTideChartXFor(w, hr).coerceIn(20f, w - 20f)
        nc.drawText(lbl, cx, h - 4f, hourPaint)
    }

    // Peak markers + labels
    val peakTimePaint = AndroidPaint().apply {
        isAntiAlias = true
        textSize = peakTimeTextSize
        color = AndroidColor.argb(0xD9, 0x0D, 0x11, 0x17)
        typeface = Typeface.DEFAULT_BOLD
        textAlign = AndroidPaint.Align.CENTER
    }
    val peakHtPaint = AndroidPaint().apply {
        isAntiAlias = true
        textSize = peakHeightTextSize
        color = AndroidColor.argb(0x80, 0x32, 0x41, 0x50)
        textAlign = AndroidPaint.Align.CENTER
    }
    sortedPeaks.forEach { peak ->
        val x = interactiveTideChartXFor(w, peak.minutes / 60.0)
        val y = interactiveTideChartYFor(minHeight, heightSpan, topPx, pad, chartH, peak.height)
        // Each peak has a blue ring with a near-white dot inside, centred on the peak's mapped
        // height.
        drawCircle(Color(0xFF6EA2D0).copy(alpha = 0.78f), radius = markerRadius, center = Offset(x, y))
        drawCircle(Color(0xFFF8FCFF).copy(alpha = 0.94f), radius = peakDotRadius, center = Offset(x, y))
        val textX = x.coerceIn(30f, w - 30f)
        // Text x positions are clamped 30 px from the edges. High-peak labels go above the marker,
        // with the time 16 dp × scale above it and the height one text line above the time.
        if (peak.isHigh) {
            val peakTextY = y - (16.dp * scale).toPx()
            nc.drawText(peak.time, textX, peakTextY, peakTimePaint)
            nc.drawText("%.1fm".format(Locale.ROOT, peak.height), textX, peakTextY - peakTimeTextSize - 2f, peakHtPaint)
        } else {
            // For low tides: draw label below unless it would be clipped by the bottom chart padding
            val t = y + (12.dp * scale).toPx() + peakTimeTextSize
            // The label for a low peak goes below its marker unless the height line would come
            // within the bottom padding, the hour labels and an 8 dp margin. In that case it is
            // placed above the marker, as for a high peak.
            val htY = t + peakHeightTextSize
            val bottomLimit = h - bottomPx - hourTextSize - (8.dp * scale).toPx()
            if (htY + 4f <= bottomLimit) {
                nc.drawText(peak.time, textX, t, peakTimePaint)
                nc.drawText("%.1fm".format(Locale.ROOT, peak.height), textX, htY + 2f, peakHtPaint)
            } else {
                val peakTextY = y - (16.dp * scale).toPx()
                nc.drawText(peak.time, textX, peakTextY, peakTimePaint)
                nc.drawText("%.1fm".format(Locale.ROOT, peak.height), textX, peakTextY - peakTimeTextSize - 2f, peakHtPaint)
            }
        }
    }

    // Current time marker
    val nowHour = nowHourOverride ?: currentHour
    // Height under the cursor comes from the full, unthinned point list, by linear interpolation
    // between the bracketing points.
    val nowHeight = interpolateHeight(nowHour, heightPoints)
    val nowX = interactiveTideChartXFor(w, nowHour)
    val nowY = interactiveTideChartYFor(minHeight, heightSpan, topPx, pad, chartH, nowHeight)
    // The trend arrow and the "涨N分潮" text come from the peak sequence, not from the speed-based
    // arrow used by the ring header.
    val progress = computeTideProgress(nowHour, sortedPeaks)
    val nh = nowHour.toInt()
    val nm = ((nowHour - nh) * 60).toInt()
    // Fractional hours are truncated to minutes: 14.75 becomes "14:45". A drag to the right edge
    // gives 24.0, shown as "24:00".
    val nowTimeStr = "%02d:%02d".format(nh, nm)
    val nowHtStr = "%.2f".format(Locale.ROOT, nowHeight)
    val nowTrendIcon = if (progress.isRising) "↑" else "↓"

    // Keeps the centred cursor labels at least 60 px from either edge so they are not clipped.
    val nowTextX = nowX.coerceIn(60f, w - 60f)
    val nowMainPaint = AndroidPaint().apply {
        isAntiAlias = true
        textSize = nowMainTextSize
        color = AndroidColor.argb(LabelAlpha, LabelR, LabelG, LabelB)
        typeface = Typeface.DEFAULT_BOLD
        textAlign = AndroidPaint.Align.CENTER
    }
    val nowSubPaint = AndroidPaint().apply {
        isAntiAlias = true
        textSize = nowSubTextSize
        color = AndroidColor.argb(0xD9, 0xFF, 0x3B, 0x30)
        textAlign = AndroidPaint.Align.CENTER
    }

    // ── Now-indicator lines ────────────────────────────────────────────────────
    val markTop = (60.dp * scale).toPx()
    // The dashed cursor runs from 60 dp × scale down to the marker. markY, halfway between the
    // two, is where the fish icon sits.
    val markY = (markTop + nowY) / 2f
    // is "now" inside one of the highlighted ranges? (a range may wrap past midnight)
    val inClipping = clipRanges.any { (a, b) ->
        if (b >= a) nowHour in a..b else nowHour >= a || nowHour <= b
    }
    // When the cursor hour lies inside a window, a gap of 11 dp × scale is left above and below
    // markY for the icon. This check treats a window with end < start as crossing midnight.
    val nowGap = if (inClipping) (11.dp * scale).toPx() else 0f
    val segStep = (4.dp * scale).toPx()
    val segStroke = (1.5.dp * scale).toPx()
    val segColor = Color(0xFFFF3B30).copy(alpha = 0.35f)
    // upper dashes: from below the labels down to the midpoint
    var sy = markTop
    // Dashes of dashLength with segStep gaps, 9 dp per period at scale 1. The final dash is cut at
    // the gap edge, so no dash enters the icon area.
    while (sy < markY - nowGap - gridStroke) {
        val ey = (sy + dashLength).coerceAtMost(markY - nowGap)
        drawLine(segColor, Offset(nowX, sy), Offset(nowX, ey), strokeWidth = segStroke)
        sy += dashLength + segStep
    }
    // lower dashes: midpoint → marker
    sy = markY + nowGap
    // The lower run stops at the top of the marker circle, so the dashes never overlap the red
    // dot.
    while (sy < nowY - markerRadius) {
        val ey = (sy + dashLength).coerceAtMost(nowY - markerRadius)
        drawLine(segColor, Offset(nowX, sy), Offset(nowX, ey), strokeWidth = segStroke)
        sy += dashLength + segStep
    }

    if (inClipping) {
        // Small fish icon in the gap: outlined body, two tail strokes and an eye
        val iconColor = Color(0xFFFF3B30).copy(alpha = 0.72f)
        // The icon has an outlined 12×7 dp oval body centred on the cursor, two tail strokes from
        // its left end, and a small eye to the right of centre, all scaled.
        val bodyW = (12.dp * scale).toPx()
        val bodyH = (7.dp * scale).toPx()
        val bodyLeft = nowX - bodyW / 2f
        val iconStroke = (1.2.dp * scale).toPx()
        drawOval(
            iconColor,
            topLeft = Offset(bodyLeft, markY - bodyH / 2f),
            size = Size(bodyW, bodyH),
            style = Stroke(width = iconStroke),
        )
        drawLine(
            iconColor,
            Offset(bodyLeft, markY),
            Offset(bodyLeft - (5.dp * scale).toPx(), markY - (4.5.dp * scale).toPx()),
            strokeWidth = iconStroke,
        )
        drawLine(
            iconColor,
            Offset(bodyLeft, markY),
            Offset(bodyLeft - (5.dp * scale).toPx(), (4.5.dp * scale).toPx() + markY),
            strokeWidth = iconStroke,
        )
        drawCircle(
            iconColor,
            radius = (1.1.dp * scale).toPx(),
            center = Offset((2.dp * scale).toPx() + nowX, markY - (1.5.dp * scale).toPx()),
        )
    }

    drawCircle(Color(0xFFFF3B30).copy(alpha = 0.9f), radius = markerRadius, center = Offset(nowX, nowY))
    drawCircle(Color.White, radius = nowDotRadius, center = Offset(nowX, nowY))
    // The height is drawn on the first label line, with its baseline 10 dp × scale plus the text
    // size from the top. The time, arrow and phase text go 22 dp × scale lower, in red.
    nc.drawText("$nowHtStr" + "m", nowTextX, (10.dp * scale).toPx() + nowMainTextSize, nowMainPaint)
    nc.drawText(
        "$nowTimeStr  $nowTrendIcon ${progress.text}",
        nowTextX, (10.dp * scale).toPx() + nowMainTextSize + (22.dp * scale).toPx(), nowSubPaint
    )
}

private suspend fun AwaitPointerEventScope.awaitTideDrag(
    onDragUpdate: (Double) -> Unit
) {
    // requireUnconsumed = false makes the gesture start even when another handler has already
    // consumed the down event. The down itself reports nothing, so a tap without movement does not
    // move the cursor.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Null until the pointer leaves the slop. It is then locked for the rest of the gesture: true
    // for horizontal, false for vertical.
    var direction: Boolean? = null

    val startX = down.position.x
    val startY = down.position.y

    while (true) {
        val event = awaitPointerEvent()
        // The loop ends when an event has no changes or the first pointer is released.
        val pointer = event.changes.firstOrNull() ?: break
        if (!pointer.pressed) break

        val dx = abs(pointer.position.x - startX)
        val dy = abs(pointer.position.y - startY)

        // Lock the gesture direction once the pointer has moved past the 8px slop
        if (direction == null && (dx > 8f || dy > 8f)) {
            // The axis with the larger movement wins at the moment the slop is crossed. Later
            // movement along the other axis does not change the decision.
            direction = dx > dy
        }

        // Only horizontal gestures are consumed and reported. A vertical one leaves its events
        // unconsumed, so the enclosing vertical scroll can handle them.
        if (direction == true) {
            pointer.consume()
            // Position over width, scaled to 24 hours and clamped: with a width of 1080 px, x =
            // 405 gives 9.0 h, and drags past either edge stick at 0 or 24.
            val cardWidth = size.width.toFloat()
            // Map the horizontal position onto the 0..24 hour range
            onDragUpdate((pointer.position.x / cardWidth * 24.0).coerceIn(0.0, 24.0))
        }
    }
}

/** 日历日期格子 */
private data class CalDay(val dayNum: Int, val isCurrentMonth: Boolean, val diffFromToday: Int)

/**
 * Carries the direction, the phase step (1..10, or 5 outside any peak interval) and the ready
 * label drawn under the chart cursor.
 */
private data class TideProgress(val isRising: Boolean, val progress: Int, val text: String)

private suspend fun PointerInputScope.detectVipTap(onVipClick: () -> Unit) {
    detectTapGestures(onTap = { onVipClick() })
}

/**
 * Removes the observer from the owner's lifecycle when disposed.
 */
private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
