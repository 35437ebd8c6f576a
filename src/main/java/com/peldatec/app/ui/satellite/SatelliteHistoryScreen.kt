/*
 * Shows a station's satellite image history: a pannable, zoomable 3×3 tile mosaic for one date,
 * with a vertical timeline on the right for choosing among the view model's sorted dates. The
 * screen reads meta, date list and selected index from the view model and passes the selected date
 * to the tile viewer. Timeline taps and finished drags go back through `selectIndex`, so the index
 * only changes in the view model. The screen logs a view on entry and a dwell time on exit, and
 * shows the viewer and timeline only once metadata and at least one date exist.
 */
package com.peldatec.app.ui.satellite

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.service.OfflineTileManager
import com.peldatec.app.ui.components.SfIconChevronLeft
import com.peldatec.app.ui.detail.GlassTabBar
import com.peldatec.app.ui.detail.DetailTab
import com.peldatec.app.ui.theme.TideBackground
import com.peldatec.app.ui.theme.TideBlue
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.LocalWeatherScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

@Composable
fun SatelliteHistoryScreen(
    stationId: String,
    onBack: () -> Unit,
    vm: SatelliteHistoryViewModel = hiltViewModel(),
) {
    val ws = LocalWeatherScale.current
    // Both effects are keyed on `stationId`, so loading and view logging run again only when the
    // station changes, not on recomposition.
    LaunchedEffect(stationId) { vm.load(stationId) }
    LaunchedEffect(stationId) { vm.logView(stationId) }
    // The start time is captured when the effect starts. Leaving the screen or changing
    // `stationId` disposes the effect and reports the time spent.
    DisposableEffect(stationId) {
        val start = System.currentTimeMillis()
        onDispose { endSatelliteView(start, vm, stationId) }
    }

    val meta by vm.meta.collectAsState()
    val dates by vm.sortedDates.collectAsState()
    val selectedIndex by vm.selectedIndex.collectAsState()
    // Copied into a local `val` so the null check below can smart-cast it; the delegated `meta`
    // property cannot be smart-cast.
    val metaValue = meta
    val hasData = metaValue != null && dates.isNotEmpty()
    // An out-of-range index falls back to the newest (last) date. The empty string is never used,
    // because the viewer is only composed when `hasData` holds.
    val selectedDate = if (hasData) dates.getOrNull(selectedIndex) ?: dates.last() else ""

    Column(modifier = Modifier.fillMaxSize().background(TideBackground)) {
        SatelliteHistoryNavBar(
            title = metaValue?.stationName ?: "",
            onBack = onBack,
            modifier = Modifier.zIndex(1f),
        )
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color.Black)
        ) {
            // The same test as `hasData`, written out so `metaValue` is smart-cast to non-null for
            // `lat`/`lon`.
            if (metaValue != null && dates.isNotEmpty()) {
                TileGridViewer(
                    stationId = stationId,
                    date = selectedDate,
                    lat = metaValue.lat,
                    lon = metaValue.lon,
                    tileManager = vm.tileManager,
                    modifier = Modifier.fillMaxSize(),
                )
                // Placed after the viewer in the same Box, so the timeline draws on top of the
                // imagery at the right edge.
                VerticalTimeline(
                    dates = dates,
                    index = selectedIndex,
                    onIndexChange = vm::selectIndex,
                    modifier = Modifier.align(Alignment.CenterEnd)
                        .padding(horizontal = 14.dp * ws, vertical = 8.dp * ws),
                )
            }
        }
        // The tab bar's callback only navigates back.
        GlassTabBar(DetailTab.WIND, { onBack() })
    }
}

/**
 * Seconds are truncated, so 2999 ms gives 2 and is not logged; only stays of at least 3 whole
 * seconds reach `logDwell`.
 */
private fun endSatelliteView(start: Long, vm: SatelliteHistoryViewModel, stationId: String) {
    val secs = ((System.currentTimeMillis() - start) / 1000).toInt()
    if (secs >= 3) vm.logDwell(stationId, secs)
}

@Composable
private fun TileGridViewer(
    stationId: String,
    date: String,
    lat: Double,
    lon: Double,
    tileManager: OfflineTileManager,
    modifier: Modifier = Modifier,
) {
    // This is a state map, so each tile added by loadCenterTiles redraws the canvas as it arrives.
    val bitmaps = remember { mutableStateMapOf<Pair<Int, Int>, ImageBitmap>() }

    // Keyed on station and date: changing either clears the old tiles first, so tiles from two
    // dates are never mixed. `lat`/`lon` are not keys.
    LaunchedEffect(stationId, date) {
        bitmaps.clear()
        withContext(Dispatchers.IO) {
            loadCenterTiles(tileManager, lat, lon, stationId, date, bitmaps)
        }
    }

    // Zoom and pan are remembered without keys, so they persist when the date changes and the same
    // area stays in view.
    var scale by remember { mutableStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }

    Canvas(
        modifier = modifier
            .pointerInput(Unit) {
                // `pointerInput(Unit)` never restarts this block. It still sees current values
                // because `scale` and `offset` are state read at each event.
                detectTransformGestures { _, pan, zoom, _ ->
                    scale = (scale * zoom).coerceIn(1f, 8f)
                    // `size` here is the element's pixel size from the pointer input scope.
                    val w = size.width.toFloat(); val h = size.height.toFloat()
                    val diag = maxOf(w, h)
                    // Back at scale 1, pan is reset to zero, so the mosaic snaps back to the
                    // centre.
                    val locked = if (scale <= 1f) Offset.Zero else offset + pan
                    // The mosaic is a square of side `diag * scale` centred at canvas centre plus
                    // offset. The limit keeps its edges from moving inside the view. Example:
                    // w=1080, h=1920, scale 2 gives diag 1920, maxX=(3840−1080)/2=1380,
                    // maxY=(3840−1920)/2=960.
                    val maxX = ((diag * scale - w) / 2f).coerceAtLeast(0f)
                    val maxY = ((diag * scale - h) / 2f).coerceAtLeast(0f)
                    offset = Offset(locked.x.coerceIn(-maxX, maxX), locked.y.coerceIn(-maxY, maxY))
                }
            }
    ) {
        // The square's side is the longer canvas side, so it always covers the canvas, and it is
        // cut into three tile-sized columns and rows.
        val diag = maxOf(size.width, size.height)
        val ts = diag / 3f

        // Read bottom-up for a content point: shift the square's centre to the origin, scale about
        // the origin, then move to canvas centre plus pan offset.
        withTransform({
            translate(size.width / 2f + offset.x, size.height / 2f + offset.y)
            scale(scale, scale, Offset.Zero)
            translate(-diag / 2f, -diag / 2f)
        }) {
            // A dark square fills the slots of tiles that have not loaded yet.
            drawRect(Color(31, 31, 31), Offset.Zero, Size(diag, diag))
            // `c` is the column and `r` the row, each −1..1 around the centre tile; map keys are
            // `Pair(c, r)`.
            for (r in -1..1) for (c in -1..1) {
                val img = bitmaps[Pair(c, r)] ?: continue
                // Edges are rounded from cumulative positions, so tiles meet without gaps. With
                // diag 1000 and ts 333.33, the x positions are 0, 333, 667 and the widths 333,
                // 334, 333.
                val dx = ((c + 1) * ts).roundToInt()
                val dy = ((r + 1) * ts).roundToInt()
                val dw = ((c + 2) * ts).roundToInt() - dx
                val dh = ((r + 2) * ts).roundToInt() - dy
                drawImage(img, dstOffset = IntOffset(dx, dy), dstSize = IntSize(dw, dh))
            }
        }
    }
}

@Composable
private fun VerticalTimeline(
    dates: List<String>,
    index: Int,
    onIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ws = LocalWeatherScale.current
    val density = LocalDensity.current
    val totalH = 200.dp * ws
    val centerH = 28.dp * ws
    val padV = 16.dp * ws
    val padDots = 6.dp * ws
    val totalW = 36.dp * ws
    val dotSize = 22.dp * ws
    // The thumb's travel range: the track height minus the dot, so the dot stays inside the track
    // at both ends.
    val effH = totalH - dotSize

    var isDragging by remember { mutableStateOf(false) }
    var dragStartFraction by remember { mutableStateOf(0f) }
    var dragFraction by remember { mutableStateOf(0f) }
    var dragStartY by remember { mutableStateOf(0f) }

    // Maps the committed index to 0..1, with the first date at the top and the last at the bottom.
    // With zero or one date it is 1, so the thumb sits at the bottom.
    val fraction = if (dates.size <= 1) 1f else index.toFloat() / (dates.size - 1).toFloat()
    val displayFraction = if (isDragging) dragFraction else fraction
    // While dragging, the label follows the finger. With 11 dates and dragFraction 0.44,
    // 0.44×10=4.4 rounds to index 4.
    val displayIndex = if (isDragging) {
        (dragFraction * (dates.size - 1).toFloat()).roundToInt().coerceIn(0, dates.size - 1)
    } else {
        index
    }
    // Pixel form of the travel range, used to turn drag deltas in pixels into fraction changes.
    val effHPx = with(density) { effH.toPx() }
    val thumbOffset = effH * displayFraction

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.End,
    ) {
        // The extra 80 dp to the left of the track column leaves room for the date label beside
        // the thumb.
        Box(
            modifier = Modifier
                .width(80.dp * ws + totalW)
                .wrapContentHeight(),
        ) {
            // Rounded backdrop behind the arrows, labels and track
            Box(
                modifier = Modifier
                    .width(totalW)
                    .height(padDots + centerH + padV + totalH + padV + centerH + padDots)
                    .align(Alignment.TopEnd)
                    .shadow(5.dp * ws, RoundedCornerShape(18.dp * ws))
                    .clip(RoundedCornerShape(18.dp * ws))
                    .background(Color.White.copy(alpha = 0.88f))
            )

            Column(
                modifier = Modifier.align(Alignment.TopEnd),
                horizontalAlignment = Alignment.End,
            ) {
                // Up arrow: step to the previous date
                Box(
                    modifier = Modifier
                        .size(width = totalW, height = padDots + centerH)
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                            // Arrows step from the committed `index`, not the value shown
                            // mid-drag, and do nothing at either end.
                            if (index > 0) onIndexChange(index - 1)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowUp,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp * ws),
                        tint = if (index > 0) TideBlue else Color.Gray.copy(alpha = 0.3f),
                    )
                }

                // Year of the first date
                Text(
                    dates.firstOrNull()?.take(4) ?: "",
                    modifier = Modifier.width(totalW).height(padV),
                    color = Color.Gray,
                    fontSize = 9.sp * ws,
                    textAlign = TextAlign.Center,
                )

                // Timeline track with the draggable thumb
                Box(
                    modifier = Modifier
                        .width(80.dp * ws + totalW)
                        .height(totalH)
                ) {
                    // A 3 dp line placed totalW/2 − 1.5 dp in from the right edge, so its centre
                    // lies on the column's centre.
                    Box(
                        modifier = Modifier
                            .width(3.dp * ws)
                            .fillMaxHeight()
                            .align(Alignment.TopEnd)
                            .offset(x = -(totalW / 2f - 1.5.dp * ws))
                            .background(Color.Gray.copy(alpha = 0.3f))
                    )

                    // The Row moves down by `thumbOffset`. The x shift moves it left by (totalW −
                    // dotSize)/2, putting the dot's centre on the track line. Example: ws=1,
                    // fraction 0.5 gives a 89 dp drop along the 178 dp range.
                    Row(
                        modifier = Modifier
                            .absoluteOffset(y = thumbOffset)
                            .align(Alignment.TopEnd)
                            .offset(x = dotSize / 2f - totalW / 2f),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selected date label next to the thumb
                        Text(
                            text = compactDate(dates.getOrNull(displayIndex) ?: ""),
                            modifier = Modifier
                                .padding(end = 6.dp * ws)
                                .clip(RoundedCornerShape(5.dp * ws))
                                .background(Color.White.copy(alpha = 0.92f))
                                .padding(horizontal = 6.dp * ws, vertical = 3.dp * ws),
                            color = Color.Black,
                            fontSize = 11.sp * ws,
                            fontWeight = FontWeight.Medium,
                        )

                        Box(
                            modifier = Modifier
                                .size(dotSize)
                                .shadow(4.dp * ws, CircleShape, spotColor = Color.Black.copy(alpha = 0.3f))
                                .clip(CircleShape)
                                .background(Color.White)
                                .border(2.dp * ws, TideBlue, CircleShape)
                                .pointerInput(dates.size, effHPx, fraction) {
                                    // The new index is committed only in `onDragEnd`. A cancelled
                                    // drag just drops the preview and leaves the index unchanged.
                                    // Each drag delta is marked consumed, and the fraction moves
                                    // by delta/effHPx, clamped to 0..1: on a 534 px track, a 267
                                    // px drag moves it by 0.5.
                                    detectVerticalDragGestures(
                                        onDragStart = { start ->
                                            isDragging = true
                                            dragStartFraction = fraction
                                            dragFraction = fraction
                                            dragStartY = start.y
                                        },
                                        onDragEnd = {
                                            isDragging = false
                                            val newIndex = (dragFraction * (dates.size - 1).toFloat()).roundToInt()
                                            onIndexChange(newIndex.coerceIn(0, dates.size - 1))
                                        },
                                        onDragCancel = { isDragging = false },
                                        onVerticalDrag = { change, delta ->
                                            change.consume()
                                            dragFraction = (dragFraction + delta / effHPx).coerceIn(0f, 1f)
                                        },
                                    )
                                }
                        )
                    }
                }

                // Year of the last date
                Text(
                    dates.lastOrNull()?.take(4) ?: "",
                    modifier = Modifier.width(totalW).height(padV),
                    color = Color.Gray,
                    fontSize = 9.sp * ws,
                    textAlign = TextAlign.Center,
                )

                // Down arrow: step to the next date
                Box(
                    modifier = Modifier
                        .size(width = totalW, height = padDots + centerH)
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                            // Disabled at the last date; the icon tint below uses the same test to
                            // look greyed out.
                            if (index < dates.size - 1) onIndexChange(index + 1)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp * ws),
                        tint = if (index < dates.size - 1) TideBlue else Color.Gray.copy(alpha = 0.3f),
                    )
                }
            }
        }
    }
}

/**
 * Splits on "-" and rejoins three parts with "/", so "YYYY-MM-DD" becomes "YYYY/MM/DD". Any other
 * part count, including the empty string, is returned unchanged.
 */
private fun compactDate(date: String): String {
    val parts = date.split("-"); return if (parts.size == 3) "${parts[0]}/${parts[1]}/${parts[2]}" else date
}

@Composable
private fun SatelliteHistoryNavBar(title: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // A fixed-height bar below the status bar, with a back control on the left and the title
    // centred over the full width.
    val ws = LocalWeatherScale.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFFAFAFA))
            .statusBarsPadding()
            .height(52.dp * ws)
    ) {
        // The whole chevron-plus-label row is the tap target for `onBack`, with no press ripple.
        Row(
            modifier = Modifier.align(Alignment.CenterStart)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onBack)
                .padding(start = 8.dp * ws),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SfIconChevronLeft(TideTextPrimary, Modifier.size(18.dp * ws))
            Text("返回", color = TideTextPrimary, fontSize = 15.sp * ws)
        }
        Text(title, modifier = Modifier.align(Alignment.Center), color = TideTextPrimary, fontSize = 17.sp * ws, fontWeight = FontWeight.SemiBold)
    }
}
