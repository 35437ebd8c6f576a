/*
 * Builds the weather pane of a station detail screen in Jetpack Compose. It collects weather,
 * fishing score, VIP, loading and favorite flows from DetailViewModel and lays them out in a
 * vertically scrolling column: a hero header, an hourly card, four metric cards and a six-day
 * section, with a navigation bar drawn over the top. The scroll offset divided by a scaled
 * threshold gives a 0..1 progress value, which is reported to the caller and fades in the bar's
 * background. The hero derives a rain intensity from the current hour's weather text; that
 * intensity drives a darkening layer, a rain particle canvas and, for heavy rain, a lightning
 * canvas, each animated by a coroutine on the frame clock. Every size is multiplied by
 * LocalWeatherScale, and the hour columns share hourColW and hourGap so the cells, sparkline and
 * score rows line up.
 */
package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.ui.detail.DetailViewModel
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBackground
import com.peldatec.app.ui.theme.TideBlue
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.components.SfIconChevronLeft
import com.peldatec.app.ui.components.SfIconEllipsis
import com.peldatec.app.ui.theme.TideTextPrimary
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import com.peldatec.app.data.model.WeatherDailyItem
import com.peldatec.app.data.model.WeatherHourlyItem
import com.peldatec.app.data.model.WeatherNowResponse
import java.util.Calendar
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.ranges.ClosedFloatingPointRange
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.shadow
import com.peldatec.app.data.model.HourlyScore
import com.peldatec.app.ui.theme.TideTextSecondary
import androidx.compose.ui.graphics.Brush
import androidx.compose.foundation.layout.offset
import com.peldatec.app.ui.components.SfIconLock
import com.peldatec.app.ui.components.SfIconArrowUpDown
import com.peldatec.app.ui.components.SfIconDrop
import com.peldatec.app.ui.components.SfIconHumidity
import java.util.Locale
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.CircleShape
import com.peldatec.app.ui.components.SfIconWind
import androidx.compose.ui.text.style.TextAlign
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibilityScope
import com.peldatec.app.ui.components.SfIconMapFill
import com.peldatec.app.ui.components.SfIconShare
import com.peldatec.app.ui.components.SfIconStarFill
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.text.TextStyle

/**
 * Collects nine view-model flows as Compose state, so an emission on any of them recomposes this
 * pane. The navigation bar is the last child of the outer Box, so it is drawn above the scrolling
 * column and stays fixed while the content scrolls under it.
 */
@Composable
fun WeatherPane(
    vm: DetailViewModel,
    station: TideStation,
    onBack: () -> Unit,
    onVipClick: () -> Unit,
    initialProgress: Float,
    onScrollProgress: (Float) -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // Scale factor from the composition local; each dp and sp size below is multiplied by it.
    val scale = LocalWeatherScale.current
    val now by vm.weatherNow.collectAsState()
    val hourly by vm.weatherHourly.collectAsState()
    val daily by vm.weatherDaily.collectAsState()
    val fishing by vm.fishingScore.collectAsState()
    val dateIndex by vm.selectedDateIndex.collectAsState()
    val waterTemp by vm.waterTemp.collectAsState()
    val isVip by vm.isVip.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val isFavorite by vm.isFavoriteFlow.collectAsState()

    // The scroll state is created here, not inside the column, so the progress math below can read
    // its current offset on each recomposition.
    val verticalScroll = rememberScrollState()
    // 状态栏高度
    val statusTop: Dp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Density converts the dp threshold into pixels, the same unit the scroll offset uses.
    val density = LocalDensity.current

    // Worked example: with scale 1 and density 2.5 the threshold is 500 px. A 250 px scroll then
    // gives progress 0.5, and anything past 500 px is clamped to 1 on the next line.
    val collapseThreshold = with(density) { (200.dp * scale).toPx() }
    val raw = verticalScroll.value.toFloat() / collapseThreshold
    // The clamp keeps progress inside 0..1 even during overscroll or a very long page, so the
    // callback and the bar alpha never leave that range.
    val currentProgress = raw.coerceIn(0f, 1f)

    // The effect is keyed on the progress value, so it reruns and reports once for each distinct
    // value, not on every frame.
    LaunchedEffect(currentProgress) { onScrollProgress(currentProgress) }

    // 等比动画
    val animatedProgress = animateFloatAsState(currentProgress).value

    Box(
        modifier = modifier.background(TideBackground),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(verticalScroll)
        ) {
            // The spinner replaces content only while loading and no current weather exists yet,
            // so a refresh with data already on screen keeps showing the old data.
            if (isLoading && now == null) {
                Box(Modifier.fillMaxWidth().height(220.dp * scale), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = TideBlue)
                }
            } else {
                // The hero is left out entirely while the current-weather response is null; the
                // cards below still render from their own lists.
                now?.let {
                    // With compact set, the hero still darkens for rain but draws no particle or
                    // lightning layers.
                    WeatherHero(
                        w = it,
                        hourly = hourly,
                        daily = daily,
                        headerPad = statusTop,
                        rainEnabled = !compact
                    )
                }

                Column(
                    Modifier.padding(horizontal = 16.dp * scale).padding(top = 14.dp * scale),
                    verticalArrangement = Arrangement.spacedBy(12.dp * scale)
                ) {
                    // A missing fishing score yields an empty score list, not a hidden card. The
                    // scores are today's only while today is selected in the tide pane.
                    if (hourly.isNotEmpty()) HourlyCard(hourly, isVip,
                        fishing?.takeIf { dateIndex == 0 }?.hourlyScores ?: emptyList(), onVipClick)
                    // The metric cards need the current response for every value except water
                    // temperature, so they are hidden until it arrives.
                    now?.let { MetricsRow(it, waterTemp) }
                    // Non-VIP users always get the section, so the locked teaser appears even with
                    // an empty daily list. A VIP user with no daily data gets no section at all.
                    if (daily.isNotEmpty() || !isVip) SixDaySection(daily, isVip, onVipClick)
                }
            }

            // 底部留白
            Spacer(Modifier.height(100.dp * scale))
        }

        // 导航条覆盖在内容最上方
        var menuOpen by remember { mutableStateOf(false) }
        // menuOpen is owned by the pane; the bar only receives lambdas. Opening only sets the flag
        // to true, and closing goes through onDismissMenu. The remembered lambdas keep the same
        // instance across recompositions, and the favorite lambda is rebuilt only when the view
        // model or station changes.
        WeatherNavBar(
            locationName       = station.name,
            latitude           = station.latitude,
            longitude          = station.longitude,
            onBackClick        = onBack,
            isFavorite         = isFavorite,
            onToggleFavorite   = remember(vm, station) { { vm.toggleFavorite(station) } },
            navBarAlpha        = animatedProgress,
            showMenu           = menuOpen,
            onToggleMenu       = remember { { menuOpen = true } },
            onDismissMenu      = remember { { menuOpen = false } }
        )
    }
}

// Top bar with a back button, the centered title and a more button that opens the weather menu.
@Composable
private fun WeatherNavBar(
    locationName: String,
    latitude: Double,
    longitude: Double,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onBackClick: () -> Unit,
    navBarAlpha: Float,
    showMenu: Boolean,
    onToggleMenu: () -> Unit,
    onDismissMenu: () -> Unit
) {
    // Same scale composition local as the pane, read again here because this is a separate
    // composable.
    val s = LocalWeatherScale.current
    // Background and icon color both follow navBarAlpha
    val navBg = Color(0xFFFAFAFA).copy(alpha = navBarAlpha)
    // The icon and text color switch at alpha 0.5. They stay white over the hero while the bar is
    // mostly transparent and turn dark once the light background is more than half opaque.
    val navIconColor = if (navBarAlpha > 0.5f) TideTextPrimary else Color.White
    // The bar is 52 dp scaled plus the status bar inset, and its content is padded down by that
    // inset. Its background therefore extends behind the status bar while the buttons sit below
    // it.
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
        // Indication is null, so the back row shows no ripple; the whole row of icon and label is
        // the tap target.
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
        // Separate interaction source for the ellipsis button, which also has no ripple.
        val dotsSource = remember { MutableInteractionSource() }
        // onGloballyPositioned stores this box's coordinates after each layout. The dropdown reads
        // them to compute its window position, and it stays hidden while they are still null
        // before the first layout.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .onGloballyPositioned { anchorCoords = it }
        ) {
            // The 12 dp scaled padding sits after the clickable modifier, so it enlarges the touch
            // area around the 20 dp icon.
            Box(
                modifier = Modifier
                    .clickable(interactionSource = dotsSource, indication = null, onClick = onToggleMenu)
                    .semantics { contentDescription = "更多" }
                    .padding(12.dp * s)
            ) {
                SfIconEllipsis(navIconColor, Modifier.size(20.dp * s), 20.dp * s)
            }

            // The dropdown is composed inside the anchor box, but Popup opens its own window, so
            // its on-screen position comes only from the position provider, not from this layout.
            WeatherMenuDropdown(
                showMenu,
                anchorCoords,
                locationName,
                latitude,
                longitude,
                isFavorite,
                onToggleFavorite,
                onDismissMenu
            )
        }
    }
}

/**
 * Dropdown menu for the weather pane.
 *
 * Shown in a [Popup] placed below the anchor and aligned to its right edge.
 */
@Composable
private fun WeatherMenuDropdown(
    expanded: Boolean,
    anchor: LayoutCoordinates?,
    stationName: String,
    latitude: Double,
    longitude: Double,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Density converts the 6 dp vertical gap into pixels inside the position provider.
    val density = LocalDensity.current
    val weatherScale = LocalWeatherScale.current
    // The context is passed down to the menu content, which starts share and map activities with
    // it.
    val context: Context = LocalContext.current

    // Keep popup composed during exit animation
    var showPopup by remember { mutableStateOf(false) }
    // Two flags split the lifecycle. showPopup keeps the Popup composed, and animVisible drives
    // AnimatedVisibility. On close, animVisible drops first, the 120 ms wait lets the 90 ms exit
    // animation finish, and then the popup is removed. If expanded turns true again during that
    // wait, the effect restarts and cancels the delay, so the popup stays.
    var animVisible by remember { mutableStateOf(false) }
    LaunchedEffect(expanded) {
        if (expanded) { showPopup = true; animVisible = true }
        else if (showPopup) { animVisible = false; delay(120); showPopup = false }
    }
    // Nothing is shown until the anchor has been laid out at least once.
    if (showPopup && anchor != null) {
        // The provider is rebuilt only when the anchor coordinates object or the density changes.
        val positionProvider = remember(anchor, density) {
            object : PopupPositionProvider {
                override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowSize: IntSize,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize,
                ): IntOffset {
                    // Position comes from the anchor's window bounds, not the anchorBounds
                    // argument. Example: anchor right edge at 1000 px and popup width 525 px give
                    // x = 475; a popup wider than the right edge is pinned at x = 0. At density
                    // 2.5, y is the anchor bottom plus 15 px.
                    val anchorRect = anchor.boundsInWindow()
                    val x = (anchorRect.right.toInt() - popupContentSize.width).coerceAtLeast(0)
                    val y = anchorRect.bottom.toInt() + with(density) { 6.dp.roundToPx() }
                    return IntOffset(x, y)
                }
            }
        }
        // Because the popup is focusable with outside-click dismissal, taps outside and the back
        // key both go to onDismiss, which clears menuOpen in the pane. That change then runs the
        // exit sequence in the effect above.
        Popup(
            popupPositionProvider = positionProvider,
            onDismissRequest = onDismiss,
            properties = PopupProperties(focusable = true, dismissOnClickOutside = true),
        ) {
            // Both enter and exit scale around TransformOrigin(1, 0), the top-right corner, which
            // matches the right-aligned placement. Entry is a spring from 80% size, and exit is a
            // 90 ms tween, short enough to finish inside the 120 ms removal delay.
            AnimatedVisibility(
                visible = animVisible,
                enter = scaleIn(
                    animationSpec = spring(dampingRatio = 0.7f, stiffness = 420f),
                    initialScale = 0.80f,
                    transformOrigin = TransformOrigin(1f, 0f),
                ) + fadeIn(animationSpec = tween(80), initialAlpha = 0f),
                exit = scaleOut(
                    animationSpec = tween(90),
                    targetScale = 0.85f,
                    transformOrigin = TransformOrigin(1f, 0f),
                ) + fadeOut(animationSpec = tween(90), targetAlpha = 0f),
            ) {
                // The content composable is an extension on AnimatedVisibilityScope, so it can
                // only be called inside this lambda.
                WeatherMenuDropdownContent(
                    weatherScale, onDismiss, context,
                    stationName, latitude, longitude, isFavorite, onToggleFavorite,
                )
            }
        }
    }
}

@Composable
internal fun IosMenuRow(
    text: String,
    trailing: @Composable () -> Unit,
    scale: Float,
    onClick: () -> Unit,
) {
    // iOS 风格菜单行：整行可点击，按下时底色 #D1D1D6；行高 44dp 按比例缩放。
    val src = remember { MutableInteractionSource() }
    // The pressed flag comes from the row's own interaction source, and the grey background stands
    // in for the ripple that indication = null turns off.
    val pressed by src.collectIsPressedAsState()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp * scale)
            .background(if (pressed) Color(0xFFD1D1D6) else Color.Transparent)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp * scale),
    ) {
        Text(
            text = text,
            modifier = Modifier.align(Alignment.CenterStart),
            color = Color(0xFF1C1C1E),
            fontSize = (17f * scale).sp,
        )
        // Text and trailing content are aligned separately in one Box, so a label long enough to
        // reach the trailing icon will overlap it.
        Box(modifier = Modifier.align(Alignment.CenterEnd)) { trailing() }
    }
}

@Composable
internal fun IosMenuDivider(scale: Float) {
    // 细分隔线：高 1/3 dp，黑色 12% 不透明度。
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height((1f / 3f).dp)
            .background(Color.Black.copy(alpha = 0.12f)),
    )
}

/**
 * Builds the one-line summary under the hero temperature. Hours are ordered and filtered by the
 * first two characters of their label parsed as an integer, keeping only those at or after the
 * device's current hour. An empty result means no hourly data and no current text, and the hero
 * then shows no summary.
 */
private fun buildSummary(
    w: WeatherNowResponse,
    hourly: List<WeatherHourlyItem>,
    daily: List<WeatherDailyItem>,
): String {
    if (hourly.isEmpty() && w.text.isBlank()) return ""
    // An hour counts as wet when its text contains any of these words for rain, thunder, snow or
    // hail.
    val rainWords = setOf("雨", "雷", "雪", "冰雹")
    // The current hour comes from the device clock in the default time zone, not from the data.
    val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // Labels that do not parse sort as hour 0, so they pass the filter only when the current hour
    // is also 0.
    val futureHourly = hourly
        .sortedBy { it.hour.take(2).toIntOrNull() ?: 0 }
        .filter { (it.hour.take(2).toIntOrNull() ?: 0) >= currentHour }
    val firstRain = futureHourly.firstOrNull { item -> rainWords.any { item.text.contains(it) } }
    if (firstRain == null) {
        // With no upcoming wet hour, the text comes from the first daily item's day text, then the
        // current text, then the sunny word when that is blank. The when below turns sunny, cloudy
        // and overcast into fixed phrases and otherwise embeds the text itself.
        val noRainText = daily.firstOrNull()?.textDay ?: w.text.ifBlank { "晴" }
        return when {
            noRainText.contains("晴") -> "今天 晴天无雨"
            noRainText.contains("多云") -> "今天 多云无雨"
            noRainText.contains("阴") -> "今天 阴天无雨"
            else -> "今天 ${noRainText}无雨"
        }
    }
    // If the first wet label does not start with two digits, the raw label is returned as it
    // stands.
    val startHour = firstRain.hour.take(2).toIntOrNull() ?: return "今天 ${firstRain.hour}有雨"
    // Extend the rain span over consecutive wet hours after the first rainy hour
    var endHour = startHour
    // started becomes true once the loop reaches the first wet hour; after that, the first dry
    // item ends the span.
    var started = false
    // Worked example: current hour 13, wet at 15, 16 and 17, dry at 18. The loop skips 13 and 14,
    // starts at 15, extends through 17 and breaks at 18, giving the 15-17 span. The loop follows
    // list order, not clock continuity, so wet items at 15 and 17 with no 16 entry still form one
    // span.
    for (item in futureHourly) {
        val h = item.hour.take(2).toIntOrNull() ?: continue
        val isWet = rainWords.any { item.text.contains(it) }
        // Items before the first wet hour are skipped. Their wet flag is never checked, so an
        // earlier wet label that failed to parse cannot start the span.
        if (h < startHour) continue
        if (h == startHour) {
            started = true
            endHour = h
        } else if (started && isWet) {
            endHour = h
        } else if (started) {
            break
        }
    }
    // A span of one hour, where end equals start, uses the single-hour wording instead of a range.
    return if (endHour > startHour) {
        "今天 $startHour-${endHour}点有雨"
    } else {
        "今天 ${startHour}点有雨"
    }
}

/**
 * Emoji buckets: 0-2, 3-5, 6-7, and 8 or above.
 */
private fun currentUvEmoji(hourly: List<WeatherHourlyItem>, daily: List<WeatherDailyItem>): String {
    val uv = currentUvIndex(hourly, daily)
    return when {
        uv <= 2 -> "🌤"
        uv <= 5 -> "☀️"
        uv <= 7 -> "🌞"
        else -> "⚠️"
    }
}

/**
 * Shares the first three bounds with the emoji, but splits 8-10 from 11 and above, so the text has
 * five levels where the emoji has four.
 */
private fun uvLevelText(hourly: List<WeatherHourlyItem>, daily: List<WeatherDailyItem>): String {
    val uv = currentUvIndex(hourly, daily)
    return when {
        uv <= 2 -> "低"
        uv <= 5 -> "中"
        uv <= 7 -> "高"
        uv <= 10 -> "很高"
        else -> "极高"
    }
}

/**
 * Uses the current hour's UV value. A missing or negative value falls back to the first daily UV,
 * then to 0. Example: at 14 with an hourly uvIndex of -1 and a daily uvIndex of 6, the result is
 * 6, shown as high.
 */
private fun currentUvIndex(hourly: List<WeatherHourlyItem>, daily: List<WeatherDailyItem>): Int {
    val nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return hourly.firstOrNull { (it.hour.take(2).toIntOrNull() ?: -1) == nowHour }?.uvIndex?.takeIf { it >= 0 }
        ?: daily.firstOrNull()?.uvIndex
        ?: 0
}

@Composable
private fun HeroBadge(label: String, value: String) {
    // The pill padding, corner radius and spacing scale with the weather scale; the label text
    // keeps the default text color.
    val ws = LocalWeatherScale.current
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50.dp * ws))
            .background(Color.Black.copy(alpha = 0.12f))
            .padding(horizontal = 12.dp * ws, vertical = 5.dp * ws),
        horizontalArrangement = Arrangement.spacedBy(5.dp * ws),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 12f.sp * ws)
        Text(value, fontSize = 13f.sp * ws, color = Color.White, fontWeight = FontWeight.Normal)
    }
}

@Composable
private fun HeroWave(modifier: Modifier = Modifier) {
    // The wave is 60 dp tall before scaling, the same height as its design grid below.
    val s = LocalWeatherScale.current
    val bg = TideBackground

    val waveHeight = 60.dp * s

    Canvas(modifier = modifier.height(waveHeight)) {
        val w = size.width
        val h = size.height
        // Path coordinates are written in a 360 by 60 design grid and stretched by ox and oy.
        // Example: a 1080 by 150 px canvas gives ox 3 and oy 2.5, so the first path starts at y =
        // 100 px.
        val ox = w / 360f
        val oy = h / 60f

        // Each of the three paths closes along the bottom edge, so it fills everything below its
        // curve.
        val path1 = Path().apply {
            moveTo(0f, 40f * oy)
            cubicTo(
                60f * ox, 22f * oy,
                120f * ox, 50f * oy,
                190f * ox, 34f * oy,
            )
            cubicTo(
                250f * ox, 20f * oy,
                308f * ox, 44f * oy,
                w, 28f * oy,
            )
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        // The two back layers are translucent blues, so the hero gradient shows through them.
        drawPath(path1, Color(0xFFC3E1F5).copy(alpha = 0.28f))

        val path2 = Path().apply {
            moveTo(0f, 46f * oy)
            cubicTo(
                70f * ox, 30f * oy,
                140f * ox, 54f * oy,
                210f * ox, 40f * oy,
            )
            cubicTo(
                268f * ox, 28f * oy,
                318f * ox, 48f * oy,
                w, 36f * oy,
            )
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        drawPath(path2, Color(0xFFD2E8F8).copy(alpha = 0.38f))

        // The front layer starts lowest on the canvas and is filled with the page background at
        // full opacity, so the hero blends into the content below it.
        val path3 = Path().apply {
            moveTo(0f, 52f * oy)
            cubicTo(
                85f * ox, 38f * oy,
                168f * ox, 56f * oy,
                248f * ox, 46f * oy,
            )
            cubicTo(
                298f * ox, 40f * oy,
                332f * ox, 50f * oy,
                w, 44f * oy,
            )
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        drawPath(path3, bg.copy(alpha = 1f))
    }
}

/**
 * 雨滴粒子图层——Canvas 自绘。
 * 每帧更新位置 + 阵风角度。
 */
@Composable
private fun RainParticleLayer(
    intensity: RainIntensity,
    modifier: Modifier = Modifier,
) {
    // 帧计数器 —— 通过 withFrameNanos 驱动重绘
    var frame by remember { mutableLongStateOf(0L) }

    // 雨滴集合（重绘由 frame 驱动）
    val drops = remember { ArrayList<RainDrop>() }

    // 阵风方向（弧度）
    var gustActive = remember { false }
    // These two plain variables are captured by the effect's coroutines; the gust coroutine writes
    // them and the spawn loop reads them, and neither is Compose state.
    var gustAngle = remember { 0f }

    // 画布尺寸：[宽, 高]
    val frameDims = remember { floatArrayOf(0f, 0f) }

    // 强度→参数映射：(透明度, 速度, 长度)
    // The length is a share of the canvas height, turned into pixels when a drop spawns.
    val layers = when (intensity) {
        // Three layers from back to front: each step raises opacity, speed in pixels per frame,
        // and length as a share of the canvas height.
        RainIntensity.LIGHT -> listOf(
            Triple(0.22f, 8f, 0.07f),
            Triple(0.38f, 11f, 0.12f),
            Triple(0.62f, 16f, 0.18f),
        )
        RainIntensity.MEDIUM -> listOf(
            Triple(0.22f, 12f, 0.10f),
            Triple(0.38f, 16f, 0.18f),
            Triple(0.62f, 24f, 0.28f),
        )
        RainIntensity.HEAVY -> listOf(
            Triple(0.22f, 18f, 0.15f),
            Triple(0.38f, 25f, 0.26f),
            Triple(0.62f, 36f, 0.40f),
        )
        else -> emptyList()
    }

    // Base angle in radians for each layer, picked by layer index, so this list needs at least as
    // many entries as layers.
    val baseAngles = listOf((PI * 1.05).toFloat(), (PI * 1.07).toFloat(), (PI * 1.09).toFloat())

    // 初始化雨滴集合 + 启动阵风协程（仅随 intensity 变化重启）
    LaunchedEffect(intensity) {
        // Restarting on an intensity change empties the previous drops before the new parameters
        // take effect.
        drops.clear()

        // 阵风协程——每 500-1500ms 随机开启，持续 2-4 秒
        launch {
            while (true) {
                delay(Random.nextLong(500, 1500))
                // A gust tilts each new drop by a random angle between -0.04 and 0.04 radians;
                // drops already falling keep their angle.
                gustAngle = Random.nextFloat() * 0.08f - 0.04f
                gustActive = true
                delay(Random.nextLong(2000, 4000))
                gustActive = false
                gustAngle = 0f
            }
        }

        // Local copies of the canvas size; they stay at zero until the first layout writes
        // frameDims.
        var lastW = 0f
        var lastH = 0f

        // 渲染循环
        while (true) {
            // withFrameNanos suspends until the next frame, so the loop runs once per display
            // frame. Speeds are per frame, so visible speed grows with the refresh rate.
            withFrameNanos { }
            // 依赖 frame 驱动重绘（Canvas 读取 frame）
            if (lastW <= 0f) {
                lastW = frameDims[0]
                lastH = frameDims[1]
                frame++
                continue
            }

            // 生成新雨滴
            for (layerIdx in layers.indices) {
                val (opacity, speed, length) = layers[layerIdx]
                // New drops per layer per frame: HEAVY gives 1, 1 and 2; MEDIUM always gives 1 for
                // the front layer and 0 or 1 at even odds for the others; the else branch, reached
                // by LIGHT, gives 1 with a one-in-three chance. Example: HEAVY at 60 fps adds
                // about 240 drops a second.
                val dropsPerLayer = when (intensity) {
                    RainIntensity.HEAVY -> if (layerIdx == 2) 2 else 1
                    RainIntensity.MEDIUM -> {
                        if (layerIdx == 2 || Random.nextBoolean()) 1 else 0
                    }
                    else -> if (Random.nextInt(3) == 0) 1 else 0
                }
                repeat(dropsPerLayer) {
                    val gust = if (gustActive) gustAngle else 0f
                    val jitter = (-0.04f..0.04f).random()
                    drops.add(
                        RainDrop(
                            x = (-0.3f..1.3f).random() * lastW,
                            y = -10f,
                            speed = speed * (0.8f..1.2f).random(),
                            angle = baseAngles[layerIdx] + gust + jitter,
                            length = length * (0.8f..1.2f).random() * lastH,
                            opacity = opacity * (0.85f..1.15f).random(),
                            life = 0f,
                            maxLife = if (lastH > 0f) lastH / (speed * 0.9f) else 60f,
                        ),
                    )
                }
            }

            // 更新所有雨滴位置
            val iter = drops.iterator()
            while (iter.hasNext()) {
                val drop = iter.next()
                // Each frame moves a drop by its speed along its angle.
                drop.x += cos(drop.angle) * drop.speed
                drop.y += sin(drop.angle) * drop.speed
                drop.life += 1f
                // A drop is dropped once it is more than 20 px below the bottom or more than 40%
                // of the width outside either side.
                if (drop.y > lastH + 20f || drop.x < -lastW * 0.4f || drop.x > lastW * 1.4f) {
                    iter.remove()
                }
            }

            // This increment is the only state change per frame; the Canvas reads frame, so it
            // redraws from the list updated above.
            frame++
            // 刷新画布尺寸（可能在 onGloballyPositioned 中被更新）
            lastW = frameDims[0]
            lastH = frameDims[1]
        }
    }

    // The layout callback records the pixel size each time the canvas is placed, so the loop picks
    // up resizes.
    Canvas(
        modifier = modifier.onGloballyPositioned {
            frameDims[0] = it.size.width.toFloat()
            frameDims[1] = it.size.height.toFloat()
        },
    ) {
        // 读取 frame 状态以触发重绘
        val _frame = frame

        // Stroke width grows with length: a 240 px drop is drawn 7.5 px wide, a 40 px drop 2.5 px.
        for (drop in drops) {
            val dx = cos(drop.angle) * drop.length
            val dy = sin(drop.angle) * drop.length
            drawLine(
                color = Color.White.copy(alpha = drop.opacity),
                start = Offset(drop.x, drop.y),
                end = Offset(drop.x + dx, drop.y + dy),
                strokeWidth = 1.5f + (drop.length / 40f),
                cap = StrokeCap.Round,
            )
        }
    }
}

// ── Rain Particle Engine ────────────────────────────────────────────

// 每滴雨的动态参数
// One shape for both rain layers: the intensity layer sets length and opacity through the
// constructor, the full-screen layer sets scale and alpha after building an empty drop.
private class RainDrop(
    var x: Float = 0f,
    var y: Float = 0f,
    var speed: Float = 0f,
    var angle: Float = 0f,
    val length: Float = 0f,
    val opacity: Float = 0f,
    var life: Float = 0f,
    var maxLife: Float = 0f,
) {
    /**
     * Used only by the full-screen layer: it multiplies the 18 px tail length and the 2.5 px
     * stroke width.
     */
    var scale = 0f
    /**
     * Base opacity for the full-screen layer, reduced further as life runs out.
     */
    var alpha = 0f
}

/**
 * A vertex of a lightning path in canvas pixels.
 */
private data class BoltPoint(val x: Float, val y: Float)

/**
 * A main path running down from the top edge, plus branches that each start on one of its points.
 */
private data class LightningBolt(
    val mainPath: List<BoltPoint>,
    val branches: List<List<BoltPoint>>
)

@Composable
private fun RainParticleLayer(modifier: Modifier = Modifier) {
    // 用 BoxWithConstraints 获取画布真实尺寸
    BoxWithConstraints(modifier = modifier) {
        // A snapshot list, so replacing an element is a state write. Changes to fields inside a
        // drop are not, and the frame tick below covers those.
        val drops = remember { mutableStateListOf<RainDrop>() }
        val frameTick = remember { mutableLongStateOf(0L) }

        // 画布尺寸取自 constraints
        val wPx = constraints.maxWidth.toFloat()
        // Canvas size in pixels is taken from the layout constraints rather than from a layout
        // callback.
        val hPx = constraints.maxHeight.toFloat()

        // 仅在画布尺寸确定后才启动动画
        if (wPx <= 0f || hPx <= 0f || wPx == Float.MAX_VALUE || hPx == Float.MAX_VALUE) return@BoxWithConstraints

        // 初始生成
        LaunchedEffect(wPx, hPx) {
            // Seeds 100 drops at random positions across the whole canvas, so rain is visible from
            // the first frame instead of entering from the top.
            repeat(100) {
                drops.add(
                    RainDrop().apply {
                        x = (0 until wPx.toInt()).random().toFloat()
                        y = (0 until hPx.toInt()).random().toFloat()
                        // Speed here is in pixels per second, unlike the per-frame speed of the
                        // intensity layer. Angle is 0.6-0.9 radians, and maxLife is 1.2-2.5
                        // seconds.
                        speed = random(350f..650f)
                        angle = random(0.6f..0.9f)
                        scale = random(0.3f..1.0f)
                        alpha = random(0.12f..0.32f)
                        life = 0f
                        maxLife = random(1.2f..2.5f)
                    }
                )
            }
        }

        // 动画循环：每帧推进一次
        LaunchedEffect(wPx, hPx) {
            while (true) {
                // Storing the frame time in state makes the Canvas, which reads it, redraw once
                // per frame.
                withFrameNanos { nanos ->
                    frameTick.value = nanos
                }
                // A fixed 16 ms step is used instead of the real frame time. Example: speed 500
                // gives 8 px per step, and at angle 0.75 that is about 5.9 px right and 5.5 px
                // down.
                val dt = 16L

                for (i in drops.indices) {
                    val d = drops[i]
                    d.life += dt / 1000f

                    val sec = dt / 1000f
                    d.x += cos(d.angle) * d.speed * sec
                    d.y += sin(d.angle) * d.speed * sec

                    // A drop past its life, more than 20 px below the bottom or more than 50 px
                    // past the left edge is replaced in place, which keeps the count constant.
                    // Replacements start just above the top, anywhere from 30 px left of the
                    // canvas to 30 px right of it.
                    if (d.life > d.maxLife || d.y > hPx + 20f || d.x < -50f) {
                        drops[i] = RainDrop().apply {
                            x = random(0f..(wPx + 60f)) - 30f
                            y = random(-40f..-5f)
                            speed = random(350f..650f)
                            angle = random(0.6f..0.9f)
                            scale = random(0.3f..1.0f)
                            alpha = random(0.12f..0.32f)
                            life = 0f
                            maxLife = random(1.2f..2.5f)
                        }
                    }
                }
            }
        }

        Canvas(modifier = Modifier.fillMaxSize()) {
            // The value is discarded; reading it subscribes the draw to each frame tick.
            frameTick.value
            for (drop in drops) {
                // 透明度随生命进度渐弱
                val lifeRatio = (drop.life / drop.maxLife).coerceIn(0f, 1f)
                val fade = lifeRatio * 0.4f
                val alpha = drop.alpha * (1f - fade)

                val dx = cos(drop.angle) * drop.speed
                val dy = sin(drop.angle) * drop.speed

                // 每一滴是一条短线，不是圆点
                val len = drop.scale * 18f
                drawLine(
                    color = Color.White.copy(alpha = alpha),
                    start = Offset(drop.x, drop.y),
                    end = Offset(drop.x - dx * len / drop.speed, drop.y - dy * len / drop.speed),
                    strokeWidth = drop.scale * 2.5f
                )
            }
        }
    }
}

// ── Lightning Engine ────────────────────────────────────────────────
// 核心设计：
//   1. 主闪电 + 最多 3 条分叉支路
//   2. 四层画笔叠加：外两层淡蓝光晕 → 内两层白色核心
//   3. 闪烁脉冲：60ms → 80ms → 70ms → 分叉先灭 → 主径最后灭

private fun random(range: ClosedFloatingPointRange<Float>): Float = range.start + (range.endInclusive - range.start) * Random.nextFloat()

/**
 * The extension and the top-level function both compile to a static method taking a range, so this
 * JVM name keeps their signatures from clashing.
 */
@JvmName("randomOf")
private fun ClosedFloatingPointRange<Float>.random(): Float = random(this)

/**
 * Kotlin's mod returns a non-negative value for a positive divisor, so a negative nextLong still
 * gives an offset in 0..(last - first). Example: 300..800 gives an offset of 0..500 and a result
 * of 300..800.
 */
private fun random(range: LongRange): Long = (range.first + Random.nextLong().mod(range.last - range.first + 1)).coerceIn(range.first, range.last)

private fun makeStrike(w: Float, h: Float): LightningBolt {
    // Step count, 7 to 11 inclusive.
    val steps = 7 + Random.nextInt(5)        // 7-11 段
    // The main path covers the top 65% of the canvas. Example: height 600 and 10 steps give 39 px
    // segments.
    val segH = h * 0.65f / steps
    val wobble = 48f
    // The strike starts in the middle 60% of the width. Each step then shifts x by up to 24 px
    // either way, clamped to 5%-95% of the width.
    var curX = w * (0.2f + 0.6f * Random.nextFloat())

    val mainPath = mutableListOf(BoltPoint(curX, 0f))
    repeat(steps) { s ->
        curX = (curX + (Random.nextFloat() - 0.5f) * wobble).coerceIn(w * 0.05f, w * 0.95f)
        mainPath.add(BoltPoint(curX, (s + 1) * segH))
    }

    // 最多 3 条分叉支路（从主路径中间节点散出）
    val branches = mutableListOf<List<BoltPoint>>()
    // Starting at -2 lets step 1 pass the spacing test, since 1 - (-2) = 3. Branches can only
    // start on interior points, at least two steps apart, with a 60% chance each, up to three.
    var lastBranchStep = -2
    for (i in 1 until steps) {
        if (i - lastBranchStep >= 2                     // 不要太密
            && Random.nextFloat() < 0.6f                // 60% 出支
            && branches.size < 3                        // 最多 3 条
        ) {
            lastBranchStep = i
            // A branch has 2 to 4 segments. Each moves 8-28 px sideways in one fixed direction and
            // drops 0.8 of a main segment; branch points are not clamped to the canvas.
            val branchSteps = 2 + Random.nextInt(3)
            val branch = mutableListOf(mainPath[i])
            var bx = mainPath[i].x
            var by = mainPath[i].y
            val dir = if (Random.nextBoolean()) 1f else -1f
            repeat(branchSteps) { bs ->
                bx += (8f + Random.nextFloat() * 20f) * dir
                by += segH * 0.8f
                branch.add(BoltPoint(bx, by))
            }
            branches.add(branch)
        }
    }

    return LightningBolt(mainPath, branches)
}

/** 绘制多层叠加的闪电路径 */
private fun DrawScope.drawBoltPath(pts: List<BoltPoint>, alpha: Float, isBranch: Boolean) {
    // A path with fewer than two points, or one faded to zero, draws nothing.
    if (pts.size < 2 || alpha <= 0f) return

    // 四层参数：外两层淡蓝光晕 → 内两层白色核心
    val widths = if (isBranch) floatArrayOf(8f, 3.5f, 1.8f, 0.7f)
    else floatArrayOf(14f, 6f, 2.5f, 1.0f)
    val alphas = floatArrayOf(0.05f, 0.15f, 0.6f, 1.0f)
    val coolGlow = Color(0xFFCCEEFF)       // 外层淡蓝光晕

    for (i in 0..3) {
        // Each layer scales the caller's alpha. Example: alpha 0.5 gives 0.025, 0.075, 0.3 and
        // 0.5.
        val a = alpha * alphas[i]
        val color = when {
            i < 2 -> coolGlow.copy(alpha = a)
            else -> Color.White.copy(alpha = a)
        }
        val path = Path().apply {
            moveTo(pts[0].x, pts[0].y)
            for (p in 1 until pts.size) lineTo(pts[p].x, pts[p].y)
        }
        drawPath(path, color, style = Stroke(widths[i], cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

// ── Lightning Layer ─────────────────────────────────────────────────
// 闪烁脉冲 + 多层画笔 + 随机间隔循环

@Composable
private fun LightningLayer(modifier: Modifier = Modifier) {
    // 动画状态
    var bolt by remember { mutableStateOf<LightningBolt?>(null) }
    // Snapshot floats, so each write from the effect invalidates the Canvas.
    var mainAlpha by remember { mutableFloatStateOf(0f) }
    var branchAlpha by remember { mutableFloatStateOf(0f) }
    var screenFlash by remember { mutableFloatStateOf(0f) }
    // Canvas size in pixels, written by the layout callback; it is not state.
    val canvasSize = remember { floatArrayOf(0f, 0f) }

    // ── 单次闪电生命周期：spawn(闪击) → 分叉刺灭 → 主径灭 → 下次等待 ──
    LaunchedEffect(Unit) {
        // The first strike waits 300-800 ms after the layer enters composition.
        delay(random(300L..800L))
        while (true) {
            val (w, h) = canvasSize
            // Before the canvas is measured, no strike is made, but the long wait still runs, so
            // the first visible strike can come 8-20 s later.
            if (w > 0f && h > 0f) {
                bolt = makeStrike(w, h)

                // ── 三阶段闪击脉冲 ──
                screenFlash = 0.8f; mainAlpha = 1f; branchAlpha = 1f
                delay(60)
                screenFlash = 0f; delay(80)
                screenFlash = 0.5f; delay(70)
                // p1 starts the fade: branches fade over 160 ms from p1, and the main path fades
                // over 220 ms starting 200 ms later. Example: at p1 + 100 branches are at 0.375
                // and the main path at 1; at p1 + 310 branches are gone and the main path is at
                // 0.5; the loop ends at p1 + 420.
                screenFlash = 0f; val p1 = System.currentTimeMillis(); val p2 = p1 + 200

                while (true) {
                    withFrameNanos { }
                    val now = System.currentTimeMillis()
                    val b = ((now - p1) / 160f).coerceIn(0f, 1f)
                    branchAlpha = 1f - b
                    // Before p2, each frame updates only the branch fade.
                    if (now < p2) continue
                    val m = ((now - p2) / 220f).coerceIn(0f, 1f)
                    mainAlpha = 1f - m
                    if (b >= 1f && m >= 1f) break
                }

                // Resetting to zero and clearing the bolt leaves the canvas empty until the next
                // strike.
                mainAlpha = 0f; branchAlpha = 0f
                bolt = null
            }
            // Strikes are 8-20 s apart, and this wait runs after every pass, whether or not a
            // strike was drawn.
            delay(random(8000L..20000L))
        }
    }

    // ── 画布 ──
    val mod = modifier.onGloballyPositioned {
        canvasSize[0] = it.size.width.toFloat()
        canvasSize[1] = it.size.height.toFloat()
    }

    Canvas(mod) {
        // Copied into a local so the null check smart-casts; a delegated state property cannot be
        // smart-cast.
        val b = bolt
        if (b != null) {
            // 全屏闪光
            if (screenFlash > 0f) {
                drawRect(color = Color.White.copy(alpha = screenFlash * 0.2f), size = size)
            }
            // 支路先亮后灭
            b.branches.forEach { drawBoltPath(it, branchAlpha, true) }
            // 主径最后灭
            drawBoltPath(b.mainPath, mainAlpha, false)
        }
    }
}

/**
 * Gold text and background colors shared by the VIP badges in the hourly and six-day cards.
 */
private val VipGold = Color(0xFFCC941A)
private val VipGoldBg = Color(0xFFFFEDB3)

/**
 * Hourly card: hour cells, a temperature sparkline, wind scale cells and fish activity cells, all
 * in one horizontally scrolling column. Every row is built from the same sorted list and the same
 * column width and gap, so item i lines up vertically across all rows.
 */
@Composable
private fun HourlyCard(
    hours: List<WeatherHourlyItem>,
    hasFishingAccess: Boolean,
    fishScores: List<HourlyScore>,
    onFishClick: () -> Unit,
) {
    val s = LocalWeatherScale.current
    val density = LocalDensity.current
    // Pixels per dp as a plain float, used to turn the dp column pitch into a pixel scroll offset.
    val dp = density.density

    // Width of one hour column and the gap between columns, in dp.
    val colW = hourColW(s)
    val gap = hourGap(s)
    // The current hour comes from the device clock and picks the highlighted cell, the sparkline
    // dot and the rain gradient.
    val hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    // Hours ordered by the leading two digits of their label.
    val sorted = hours.sortedBy { it.hour.take(2).toIntOrNull() ?: 0 }

    // Weather text of the current hour drives the rain hint shown in every cell.
    val nowText = sorted
        .firstOrNull { (it.hour.take(2).toIntOrNull() ?: -1) == hourNow }
        ?.text ?: ""
    // This intensity only colors the current-hour cell; the other cells ignore it.
    val intensity = rainIntensityFor(nowText)

    val tempsNumber = sorted.map { it.temp.toFloat() }

    // The range is padded by 1 degree each way, and an empty list defaults to -1..31. The span is
    // at least 1, so a flat day does not divide by zero. Example: temperatures 18 to 24 give tMin
    // 17, tMax 25 and span 8.
    val tMin = (tempsNumber.minOrNull() ?: 0f) - 1f
    val tMax = (tempsNumber.maxOrNull() ?: 30f) + 1f
    val tSpan = (tMax - tMin).coerceAtLeast(1f)

    // Scroll so that the hour before the current one sits at the left edge.
    val curIdx = sorted.indexOfFirst { (it.hour.take(2).toIntOrNull() ?: -1) == hourNow }
    val scrollState = rememberScrollState()
    // Keyed on the item count, so a new list of the same length does not scroll again.
    LaunchedEffect(sorted.size) {
        if (curIdx > 0) {
            // Example: scale 1, density 3 and curIdx 5 give 4 × 66 dp × 3 = 792 px, which puts the
            // hour before now at the left edge.
            scrollState.scrollTo(((curIdx - 1) * ((colW + gap) * dp).value).toInt())
        }
    }
    val cardShape = RoundedCornerShape(15.dp * s)
    // Modifier order matters: the shadow is drawn unclipped outside, then clip, background and
    // border are applied within the rounded shape.
    Column(
        modifier = Modifier
            .shadow(3.dp * s, cardShape, ambientColor = Color.Black.copy(alpha = 0.02f), spotColor = Color.Black.copy(alpha = 0.04f), clip = false)
            .clip(cardShape)
            .background(Color.White)
            .border(1.dp * s, Color.Black.copy(alpha = 0.05f), cardShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "逐时天气",
            fontSize = 15.sp * s, fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .padding(horizontal = 14.dp * s)
                .padding(top = 14.dp * s)
                .padding(bottom = 10.dp * s),
        )
        // Total width of all hour columns plus the gaps between them.
        val rowContentW = colW * sorted.size + gap * (sorted.size - 1)

        // Hour cells, sparkline, wind scale and fish activity scroll together horizontally.
        Row(
            modifier = Modifier.horizontalScroll(scrollState),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 12.dp * s)
                    .padding(bottom = 14.dp * s),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // spacedBy(gap) makes the cell pitch colW + gap, the same pitch xPos uses for the
                // sparkline points.
                Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    sorted.forEach { item ->
                        val isNow = (item.hour.take(2).toIntOrNull() ?: -1) == hourNow
                        HourlyCell(item = item, isNow = isNow, intensity = intensity)
                    }
                }

                // Temperature sparkline spanning the same width as the hour cells.
                Box(
                    modifier = Modifier
                        .padding(vertical = 6.dp * s)
                ) {
                    // The sparkline is given exactly the row content width, so point i sits over
                    // the center of cell i.
                    HourlySparkline(
                        values = tempsNumber, rangeMin = tMin, rangeSpan = tSpan,
                        currentHour = hourNow, hourly = sorted,
                        modifier = Modifier
                            .width(rowContentW)
                            .height(48.dp * s),
                    )
                }

                Row(
                    modifier = Modifier.padding(top = 6.dp * s),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    sorted.forEach { item ->
                        WindScaleCell(item = item)
                    }
                }

                // Hairline divider spanning the same width as the columns.
                Box(
                    modifier = Modifier
                        .padding(top = 10.dp * s)
                        .width(rowContentW)
                        .height((0.5f * s).dp)
                        .background(Color(0xFFF0F5FA))
                )

                Row(
                    modifier = Modifier
                        .padding(top = 10.dp * s)
                        .padding(bottom = 2.dp * s),
                    horizontalArrangement = Arrangement.spacedBy(4.dp * s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "鱼类活跃度", fontSize = 11.sp * s, fontWeight = FontWeight.Medium,
                        color = TideTextSecondary,
                    )
                    // VIP badge, always shown
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(3.dp * s))
                            .background(VipGoldBg)
                            .padding(horizontal = 4.dp * s, vertical = (1.5f * s).dp),
                    ) {
                        Text("VIP", fontSize = 9.sp * s, fontWeight = FontWeight.ExtraBold, color = VipGold)
                    }
                }

                // Scores are matched by parsed hour, and an hour with no score shows 0. Without
                // access each column shows a locked cell instead; both kinds of cell call
                // onFishClick.
                Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    sorted.forEach { item ->
                        val hourInt = item.hour.take(2).toIntOrNull() ?: 0
                        val score = fishScores.find { it.hour == hourInt }?.score ?: 0
                        if (hasFishingAccess) {
                            FishScoreCell(score = score, onClick = onFishClick)
                        } else {
                            FishLockedCell(onClick = onFishClick)
                        }
                    }
                }
            }
        }
    }
}

/** 单小时单元：「现在」用实色渐变 + 白字；其它用浅底深字。 */
@Composable
private fun HourlyCell(item: WeatherHourlyItem, isNow: Boolean, intensity: RainIntensity = RainIntensity.NONE) {
    // Scale used for the cell width, corner radius, padding and font sizes.
    val s = LocalWeatherScale.current
    // 渐变背景：现在 → 雨强决定颜色；非现在 → 统一浅灰
    val bg = if (isNow) currentHourGradient(intensity)
             else listOf(Color(0xFFF6F6F8), Color(0xFFF6F6F8))
    // The non-current colors are two identical stops, so the gradient draws as a flat fill.
    val bgBrush = Brush.verticalGradient(bg)
    // White temperature text on the dark current-hour gradient, dark blue on the light grey cells.
    val tempFg = if (isNow) Color.White else Color(0xFF29455C)
    Column(
        modifier = Modifier
            .width(hourColW(s))
            .clip(RoundedCornerShape(12.dp * s))
            .background(bgBrush)
            .padding(vertical = 10.dp * s),
        verticalArrangement = Arrangement.spacedBy(5.dp * s),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The current cell shows the word for now instead of its hour label.
        val labelText = if (isNow) "现在" else item.hour
        Text(labelText, color = if (isNow) Color.White else Color(0xFF585860),
            fontSize = (13f * s).sp, fontWeight = if (isNow) FontWeight.Bold else FontWeight.Normal)
        Text(conditionEmojiFor(item.text), fontSize = (20f * s).sp)
        Text("${item.temp}°", color = tempFg,
            fontSize = (15f * s).sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 逐小时温度折线（Canvas）：浅色渐变填充 + 折线 + 小圆点 + 当前小时高亮。
 *  上下内边距、线宽与圆点尺寸都随 LocalWeatherScale 缩放。 */
@Composable
private fun HourlySparkline(
    values: List<Float>,
    rangeMin: Float,
    rangeSpan: Float,
    currentHour: Int,
    hourly: List<WeatherHourlyItem>,
    modifier: Modifier,
) {
    // Column width and gap come from the same helpers as the cells, so x positions match them.
    val s = LocalWeatherScale.current
    // X 轴坐标系（column 内容实宽对齐）
    val colWidth = hourColW(s)
    val gap = hourGap(s)
    // The draw lambda is cached and rebuilt only when one of these keys changes. hourly and
    // currentHour are keys because they decide which dot gets highlighted.
    val onDraw = remember(values, rangeMin, rangeSpan, s, colWidth, gap, hourly, currentHour) {
        // A labeled DrawScope lambda, so return@drawScope can exit early when there are fewer than
        // two points to join.
        val fn: DrawScope.() -> Unit = drawScope@{
            val h = size.height
            // 顶部/底部 padding 按 scale 缩放。
            val topPadPx = (4.dp * s).toPx()
            val bottomPadPx = (4.dp * s).toPx()
            val colPx = colWidth.toPx()
            val gapPx = gap.toPx()
            if (values.size < 2) return@drawScope

            // 填充区域：从底边沿折线围到最后一点再回到底边
            val fill = Path().apply {
                // The fill runs from the bottom under the first point, along the line, then down
                // to the bottom under the last point. Example for y: height 144 px, 12 px pads,
                // tMin 17, span 8 and value 21 give 12 + 120 × 0.5 = 72 px.
                moveTo(xPos(colPx, gapPx, 0), h)
                lineTo(xPos(colPx, gapPx, 0), yPos(topPadPx, h, bottomPadPx, rangeMin, rangeSpan, values[0]))
                for (i in 1 until values.size) lineTo(xPos(colPx, gapPx, i), yPos(topPadPx, h, bottomPadPx, rangeMin, rangeSpan, values[i]))
                lineTo(xPos(colPx, gapPx, values.size - 1), h)
                close()
            }
            // The gradient fades from 15% to 2% opacity between the top and bottom of the canvas.
            drawPath(
                path = fill,
                brush = Brush.verticalGradient(
                    listOf(
                        Color(0xFF59ADE2).copy(alpha = 0.15f),
                        Color(0xFF59ADE2).copy(alpha = 0.02f),
                    ),
                    startY = 0f, endY = h,
                ),
            )
            // 折线
            val line = Path().apply {
                // The line repeats the top edge of the fill path without the closing segments, so
                // it is stroked over the fill.
                moveTo(xPos(colPx, gapPx, 0), yPos(topPadPx, h, bottomPadPx, rangeMin, rangeSpan, values[0]))
                for (i in 1 until values.size) lineTo(xPos(colPx, gapPx, i), yPos(topPadPx, h, bottomPadPx, rangeMin, rangeSpan, values[i]))
            }
            drawPath(
                line,
                color = Color(0xFF59ADE2),
                style = Stroke(width = (2.dp * s).toPx(), join = StrokeJoin.Round),
            )
            // 圆点（普通 2.dp；当前小时 3.dp + 白圈）
            values.forEachIndexed { i, value ->
                val cx = xPos(colPx, gapPx, i)
                val cy = yPos(topPadPx, h, bottomPadPx, rangeMin, rangeSpan, value)
                // currentHour is compared with the first two characters of the hour label parsed as
                // a number, so it must be an hour of day, not a list index. A label that does not
                // parse is never current. hourly must hold at least values.size items, or this
                // lookup fails.
                val isCur = hourly[i].hour.take(2).toIntOrNull() == currentHour
                drawCircle(
                    color = Color(0xFF59ADE2),
                    radius = ((if (isCur) 3.dp else 2.dp) * s).toPx(),
                    center = Offset(cx, cy),
                )
                if (isCur) {
                    // A 1.5 dp stroke centered on a 1.5 dp radius covers 0.75-2.25 dp, leaving a
                    // small blue center and a blue rim around a white ring.
                    drawCircle(
                        color = Color.White,
                        radius = (1.5f.dp * s).toPx(),
                        center = Offset(cx, cy),
                        style = Stroke(width = (1.5f.dp * s).toPx()),
                    )
                }
            }
        }
        fn
    }
    Canvas(modifier = modifier, onDraw = onDraw)
}

@Composable
private fun WindScaleCell(item: WeatherHourlyItem) {
    val s     = LocalWeatherScale.current
    // The wind scale string is parsed for the color only; a value that does not parse falls into
    // the lowest bucket, and the label shows the raw string.
    val scale = item.windScale.toIntOrNull() ?: 0
    // Color buckets: below 2, 2-4, 5-7, and 8 or more.
    val dot   = when {
        scale < 2  -> Color(0xFFCCBF1A)
        scale < 5  -> Color(0xFF42C25C)
        scale < 8  -> Color(0xFFF08F1A)
        else       -> Color(0xFFD13838)
    }
    Column(modifier = Modifier.width(hourColW(s)), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp * s)) {
        Text("${item.windScale}级", fontSize = (11f * s).sp, color = TideTextSecondary)
        Box(Modifier.width(22.dp * s).height(3.dp * s).clip(RoundedCornerShape(2.dp * s)).background(dot))
    }
}

@Composable
private fun FishScoreCell(score: Int, onClick: () -> Unit) {
    val s    = LocalWeatherScale.current
    // Color buckets: 80 and above, 60-79, 40-59, and below 40. The text color below follows the
    // same bounds.
    val col  = when {
        score >= 80 -> Color(0xFF2ECAA5)
        score >= 60 -> Color(0xFF4F9ED4)
        score >= 40 -> Color(0xFFEFB528)
        else        -> Color(0xFFC2D3E3)
    }
    val txt  = when {
        score >= 80 -> Color(0xFF1AAB88)
        score >= 60 -> Color(0xFF3882BB)
        score >= 40 -> Color(0xFFBF8700)
        else        -> TideTextSecondary
    }
    // Fixed track height. Example: score 75 fills 21 of the 28 dp, and score 0 gets the 2 dp
    // minimum.
    val minBarH = 28.dp * s
    // Bar fill scales with the score over a 28dp track, never thinner than 2dp
    val barH    = (score * 28 / 100f).coerceAtLeast(2f).dp * s
    Column(
        modifier = Modifier.width(hourColW(s)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp * s)
    ) {
        // The track and the fill are stacked in one Box, with the fill aligned to the bottom so it
        // grows upward.
        Box(modifier = Modifier.width(16.dp * s).height(minBarH), contentAlignment = Alignment.BottomCenter) {
            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(3.dp * s)).background(Color(0xFFF0F5FB)))
            Box(Modifier.align(Alignment.BottomCenter).width(16.dp * s).height(barH)
                .clip(RoundedCornerShape(3.dp * s)).background(col))
        }
        Text("$score", fontSize = (11f * s).sp, color = txt, fontWeight = FontWeight.Bold)
    }
}

// Locked fish cell: a scaled, clickable column with a lock badge and a placeholder label.
@Composable
private fun FishLockedCell(onClick: () -> Unit) {
    val s = LocalWeatherScale.current
    Column(
        modifier = Modifier
            .width(hourColW(s))
            .clickable(onClick = onClick),
        verticalArrangement   = Arrangement.spacedBy(3.dp * s),
        horizontalAlignment   = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.width(16.dp * s).height(28.dp * s)) {
            Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(3.dp * s)).background(Color(0xFFF0F5FB)))
            // The grey fill has a fixed 20 dp height, so every locked column looks the same
            // whatever the hidden score is.
            Box(modifier = Modifier.width(16.dp * s).height(20.dp * s).align(Alignment.BottomCenter).clip(RoundedCornerShape(3.dp * s)).background(Color(0xFFC8D4E2)))
            // The negative y offset lifts the lock 4 dp above the bottom, onto the grey fill.
            SfIconLock(
                Color.White.copy(alpha = 0.90f), Modifier.size(10.dp * s).align(Alignment.BottomCenter).offset(y = -(4.dp * s)), 10.dp * s,
            )
        }
        Text("--", fontSize = 11.sp * s, color = TideTextSecondary.copy(alpha = 0.35f))
    }
}

// Metrics row of the weather pane: four cards for the temperature range,
// humidity, water temperature and wind.
@Composable
private fun MetricsRow(res: WeatherNowResponse, waterTemp: Double) {
    // Scale used for the row spacing and the icon sizes of the metric cards.
    val s = LocalWeatherScale.current
    // Each card has weight 1, so the four cards share the row width equally.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp * s),
        verticalAlignment = Alignment.Top
    ) {
        // Only a positive difference is shown. Example: high 28 and low 21 give 7°; equal or
        // inverted values show dashes, though the hint still lists both numbers.
        val tempRange = if (res.tempMax > res.tempMin) {
            "${res.tempMax - res.tempMin}°"
        } else "--"
        MetricCard(
            content = {
                SfIconArrowUpDown(
                    color = Color(0xFFEF8F1A),
                    modifier = Modifier.size(10.dp * s),
                    size = 10.dp * s
                )
            },
            accent = Color(0xFFEF8F1A),
            label = "温差",
            value = tempRange,
            hint = "高${res.tempMax}° 低${res.tempMin}°",
            modifier = Modifier.weight(1f)
        )
        MetricCard(
            content = {
                SfIconHumidity(
                    color = Color(0xFF8C73F2),
                    modifier = Modifier.size(10.dp * s),
                    size = 10.dp * s
                )
            },
            accent = Color(0xFF8C73F2),
            label = "湿度",
            value = "${res.humidity}%",
            hint = humidLabel(res.humidity),
            modifier = Modifier.weight(1f)
        )
        // A value of zero or below is treated as missing. Locale.ROOT keeps a dot as the decimal
        // separator on any device locale. Example: 17.84 becomes 17.8°.
        val waterTempStr = if (waterTemp > 0) "%.1f°".format(Locale.ROOT, waterTemp) else "--"
        MetricCard(
            content = {
                SfIconDrop(
                    color = Color(0xFF2BCAA5),
                    modifier = Modifier.size(10.dp * s),
                    size = 10.dp * s
                )
            },
            accent = Color(0xFF2BCAA5),
            label = "水温",
            value = waterTempStr,
            hint = if (waterTemp > 0) "适合垂钓" else "--",
            modifier = Modifier.weight(1f)
        )
        WindMetricCard(res, Modifier.weight(1f))
    }
}

// Wind metric card: a white, bordered rounded panel with a wind icon,
// the wind speed in m/s and the wind direction.
@Composable
private fun WindMetricCard(response: WeatherNowResponse, modifier: Modifier) {
    // Same card styling as MetricCard, written out separately because the value row adds a unit
    // next to the number.
    val weatherScale = LocalWeatherScale.current
    val iconColor = Color(0xFF5999FF)
    val windText = Color(0xFF585860)

    Box(
        modifier = modifier
            .shadow(
                elevation = (3f * weatherScale).dp,
                shape = RoundedCornerShape((15f * weatherScale).dp),
                ambientColor = Color.Black.copy(alpha = 0.02f),
                spotColor = Color.Black.copy(alpha = 0.04f)
            )
            .clip(RoundedCornerShape((15f * weatherScale).dp))
            .background(Color.White)
            .border(
                BorderStroke((1f * weatherScale).dp, Color.Black.copy(alpha = 0.05f)),
                RoundedCornerShape((15f * weatherScale).dp)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The 52 dp circle is pushed up and right by 14 dp and clipped by the card, so only part
        // of it shows in the corner.
        Box(
            modifier = Modifier
                .size((52f * weatherScale).dp)
                .offset(x = (14f * weatherScale).dp, y = (-14f * weatherScale).dp)
                .clip(CircleShape)
                .background(iconColor.copy(alpha = 0.07f))
                .align(Alignment.TopEnd)
        )

        Column(
            modifier = Modifier.padding(
                horizontal = (11f * weatherScale).dp,
                vertical = (12f * weatherScale).dp
            ),
            verticalArrangement = Arrangement.spacedBy((6f * weatherScale).dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy((4f * weatherScale).dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SfIconWind(iconColor, Modifier.size((10f * weatherScale).dp), size = (10f * weatherScale).dp)
                Text("风力", color = windText, fontSize = (12f * weatherScale).sp)
            }
            // Example for the speed below: 18 km/h divided by 3.6 shows as 5.0.
            Row(
                horizontalArrangement = Arrangement.spacedBy((1f * weatherScale).dp),
                verticalAlignment = Alignment.Bottom
            ) {
                Text(
                    // km/h converted to m/s
                    text = String.format(Locale.ROOT, "%.1f", response.windSpeed / 3.6),
                    color = TideTextPrimary,
                    fontSize = (18f * weatherScale).sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text("m/s", color = TideTextSecondary, fontSize = (12f * weatherScale).sp)
            }
            // A blank direction shows as dashes.
            Text(
                text = response.windDir.ifBlank { "--" },
                color = TideTextSecondary,
                fontSize = (11f * weatherScale).sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Shared layout for the three simple metric cards. The caller supplies the icon slot, and the
 * accent color tints the corner circle.
 */
@Composable
private fun MetricCard(
    content: @Composable () -> Unit, accent: Color, label: String, value: String, hint: String,
    modifier: Modifier,
) {
    val s = LocalWeatherScale.current
    // Int times Float gives a Float here, so the radius scales smoothly with non-integer scale
    // values.
    val shape = RoundedCornerShape((15 * s).dp)
    Box(
        modifier = modifier
            .shadow((3 * s).dp, shape, ambientColor = Color.Black.copy(alpha = 0.02f), spotColor = Color.Black.copy(alpha = 0.04f))
            .clip(shape)
            .background(Color.White)
            .border(BorderStroke((1 * s).dp, Color.Black.copy(alpha = 0.05f)), shape)
    ) {
        // right-top decorative wash
        Box(Modifier.size((52 * s).dp).offset(x = (14 * s).dp, y = (-14 * s).dp).clip(CircleShape).background(accent.copy(alpha = 0.07f)).align(Alignment.TopEnd))
        Column(
            modifier = Modifier.padding(horizontal = (11 * s).dp, vertical = (12 * s).dp),
            verticalArrangement = Arrangement.spacedBy((6 * s).dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy((4 * s).dp), verticalAlignment = Alignment.CenterVertically) {
                content()
                Text(label, color = Color(0xFF585860), fontSize = (12f * s).sp)
            }
            Text(value, color = TideTextPrimary, fontSize = (18f * s).sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(hint, color = TideTextSecondary, fontSize = (11f * s).sp, maxLines = 1)
        }
    }
}

// 湿度状态描述
private fun humidLabel(h: Int) = when { h < 40 -> "偏干"; h < 70 -> "舒适"; else -> "偏湿" }

// 天气文本→emoji
fun conditionEmojiFor(text: String) = when {
    "雷" in text -> "🌧"
    "大雨" in text || "暴雨" in text -> "🌧"
    "雨" in text -> "🌦"
    "雪" in text -> "🌨"
    "雾" in text || "霾" in text -> "🌫"
    "晴" in text -> "☀️"
    "多云" in text -> "⛅"
    "云" in text -> "🌥"
    "阴" in text -> "☁️"
    else -> "🌤"  // 未知类型兜底
}

// 夜间天气图标——月亮版。"月亮"代替"太阳"；
// 其余天气类型（雨/雪/多云/阴/雷等）照常用同一套图标。
// 未命中任何具体天气词时，默认给月亮。
private fun nightConditionEmojiFor(text: String) = when {
    "雷" in text -> "🌧"
    "大雨" in text || "暴雨" in text -> "🌧"
    "雨" in text -> "🌦"
    "雪" in text -> "🌨"
    "雾" in text || "霾" in text -> "🌫"
    "晴" in text -> "🌙"
    "多云" in text || "云" in text -> "☁️"
    "阴" in text -> "☁️"
    else -> "🌙"  // 默认月亮
}

// Six-day forecast card: a title with a VIP badge, then either the daily grid,
// a locked placeholder for non-VIP users, or a no-data message.
@Composable
private fun SixDaySection(list: List<WeatherDailyItem>, isVip: Boolean, onUpgradeClick: () -> Unit) {
    // Scale used for the card shadow, corners, padding and the title and badge sizes.
    val s = LocalWeatherScale.current

    Column(
        Modifier
            .shadow(
                3.dp * s,
                RoundedCornerShape(15.dp * s),
                ambientColor = Color.Black.copy(alpha = 0.02f),
                spotColor = Color.Black.copy(alpha = 0.04f)
            )
            .clip(RoundedCornerShape(15.dp * s))
            .background(Color.White)
            .border(BorderStroke(1.dp * s, Color.Black.copy(alpha = 0.05f)), RoundedCornerShape(15.dp * s))
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp * s, vertical = 14.dp * s).padding(bottom = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp * s),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("未来六天", fontSize = (15f * s).sp, fontWeight = FontWeight.SemiBold)
            Box(
                Modifier.clip(RoundedCornerShape(3.dp * s))
                    .background(VipGoldBg)
                    .padding(horizontal = 4.dp * s, vertical = 1.5.dp * s)
            ) {
                Text("VIP", color = VipGold, fontSize = (9f * s).sp, fontWeight = FontWeight.ExtraBold)
            }
        }

        // Three outcomes: VIP with data shows the grid, non-VIP shows the locked teaser built from
        // the first day if present, and VIP without data shows the no-data text.
        if (isVip && list.isNotEmpty()) {
            // Only the first six days are shown, whatever the list holds.
            SixDayGrid(list.take(6), Modifier.padding(horizontal = 12.dp * s).padding(bottom = 14.dp * s))
        } else if (!isVip) {
            SixDayLocked(
                list.firstOrNull(),
                onUpgradeClick,
                Modifier.padding(horizontal = 12.dp * s).padding(bottom = 14.dp * s)
            )
        } else {
            Text(
                "暂无数据",
                Modifier.fillMaxWidth().padding(vertical = 20.dp * s),
                color = TideTextSecondary,
                fontSize = (13f * s).sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

// 六日预报：按行依次显示日期、白天天气、最高温与折线、最低温、夜间天气、风向风力
@Composable
private fun SixDayGrid(daily: List<WeatherDailyItem>, modifier: Modifier) {
    // Scale used for cell padding, divider height and font sizes across all grid rows.
    val scale = LocalWeatherScale.current
    val cardBg = Color(0xFF4E9FD4).copy(alpha = 0.07f)

    // 最高/最低温度，给折线上下各留一点空白
    val maxList = daily.map { it.tempMax.toFloat() }
    val minList = daily.map { it.tempMin.toFloat() }
    // One scale covers both lines, padded by 2 degrees. Example: highs 25-30 and lows 18-22 give
    // maxT 32 and minT 16.
    val maxT = ((maxList + minList).maxOrNull() ?: 30f) + 2f
    val minT = ((maxList + minList).minOrNull() ?: 0f) - 2f

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // 第 1 行：星期 + 日期
        DailyRow(daily, cardBg, 8.dp * scale) { item, idx ->
            val weekday = if (idx == 0) "今天" else item.weekday
            // 按 yyyy-MM-dd 取 MM/dd
            val dateShort =
                try { "${item.fxDate.substring(5, 7)}/${item.fxDate.substring(8, 10)}" } catch (_: Exception) { "" }
            Column(horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp * scale)) {
                Text(weekday, color = Color(if (idx == 0) 0xFF4E9FD4 else 0xFF1C1C1E),
                    fontSize = (12f * scale).sp, fontWeight = FontWeight.Bold)
                Text(dateShort, color = TideTextSecondary, fontSize = (11f * scale).sp)
            }
        }
        // Divider between rows; the later ones use the same styling.
        Box(Modifier.fillMaxWidth().height(0.5f.dp * scale).padding(horizontal = 4.dp * scale).background(Color(0x1F3C3C43)))

        // 第 2 行：天气图标
        DailyRow(daily, cardBg, 7.dp * scale) { item, _ ->
            Text(conditionEmojiFor(item.textDay), color = Color.Unspecified, fontSize = (20f * scale).sp)
        }
        Box(Modifier.fillMaxWidth().height(0.5f.dp * scale).padding(horizontal = 4.dp * scale).background(Color(0x1F3C3C43)))

        // 第 3 行：最高温 + 温度折线图
        DailyRow(daily, cardBg, 7.dp * scale) { item, _ ->
            Text("${item.tempMax}°", color = Color(0xFF29455C), fontSize = (15f * scale).sp, fontWeight = FontWeight.SemiBold)
        }
        // The chart sits between the high and low rows, and its columns line up with the DailyRow
        // cells because both split the width evenly by item count.
        DailyTempChartRow(
            daily, maxList, minList,
            maxT, minT, cardBg,
            modifier = Modifier.fillMaxWidth().height(52.dp * scale),
        )

        // 第 4 行：最低温
        DailyRow(daily, cardBg, 7.dp * scale) { item, _ ->
            Text("${item.tempMin}°", color = Color(0xFF29B89E), fontSize = (15f * scale).sp, fontWeight = FontWeight.Medium)
        }
        Box(Modifier.fillMaxWidth().height(0.5f.dp * scale).padding(horizontal = 4.dp * scale).background(Color(0x1F3C3C43)))

        // 第 5 行：夜间天气
        DailyRow(daily, cardBg, 7.dp * scale) { item, _ ->
            Column(horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp * scale)) {
                // Like row 2, which derives its emoji from textDay, the night emoji is derived from textNight.
                Text(nightConditionEmojiFor(item.textNight), fontSize = (20f * scale).sp)
                Text(item.textNight, color = TideTextSecondary, fontSize = (11f * scale).sp, maxLines = 1)
            }
        }
        Box(Modifier.fillMaxWidth().height(0.5f.dp * scale).padding(horizontal = 4.dp * scale).background(Color(0x1F3C3C43)))

        // 第 6 行：风向 + 风力
        DailyRow(daily, cardBg, 7.dp * scale) { item, _ ->
            Column(horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(1.dp * scale)) {
                Text(item.windDirDay, color = TideTextSecondary, fontSize = (11f * scale).sp)
                Text("${item.windScaleDay}级", color = TideTextSecondary, fontSize = (11f * scale).sp)
            }
        }
    }
}

// Draws one row of daily forecast cells, each cell holding the content supplied by the caller.
// The first cell gets the given background color, the others stay transparent.
@Composable
private fun DailyRow(
    list: List<WeatherDailyItem>,
    color: Color,
    verticalPadding: Dp,
    content: @Composable (WeatherDailyItem, Int) -> Unit,
) {
    // Each cell has weight 1, so n items split the width into n equal columns, and the first
    // column gets the highlight color.
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
        list.forEachIndexed { i, w ->
            Box(
                Modifier.weight(1f)
                    .background(if (i == 0) color else Color.Transparent)
                    .padding(vertical = verticalPadding),
                contentAlignment = Alignment.Center,
            ) {
                // The callback receives the index so a row can treat day 0 differently.
                content(w, i)
            }
        }
    }
}

// Draws the daily high and low temperature lines, with the first day's column
// highlighted by the row background color.
@Composable
private fun DailyTempChartRow(
    days: List<WeatherDailyItem>,
    highs: List<Float>,
    lows: List<Float>,
    gMax: Float,
    gMin: Float,
    rowBg: Color,
    modifier: Modifier,
) {
    val scale = LocalWeatherScale.current
    // Same at-least-1 floor as the hourly chart, so identical temperatures do not divide by zero.
    val span = (gMax - gMin).coerceAtLeast(1f)
    val n = days.size
    Box(modifier) {
        // The highlight spans 1/n of the width, matching the first DailyRow column.
        if (n > 0) {
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(1f / n)
                    .background(rowBg),
            )
        }
        // The draw function is cached and rebuilt when the day count, scale, lists or range
        // change.
        val onDraw = remember(n, scale, highs, lows, gMin, span) {
            // A local anonymous extension function, so a plain return exits the drawing.
            fun DrawScope.(): Unit {
                val w = size.width
                val h = size.height
                val colW = w / n
                val padT = (6.dp * scale).toPx()
                val padB = (6.dp * scale).toPx()
                // Example: height 52 px, 6 px pads, gMin 16, span 16 and a high of 30 give 6 + 40
                // × (1 - 14/16) = 11 px.
                fun yH(i: Int) = padT + (h - padT - padB) * (1f - (highs[i] - gMin) / span)
                fun yL(i: Int) = padT + (h - padT - padB) * (1f - (lows[i] - gMin) / span)
                // Fewer than two days draws no line or dots, though the highlight box above still
                // appears.
                if (n < 2) return
                val hiP = Path().apply {
                    moveTo(xAt(colW, 0), yH(0))
                    for (i in 1 until n) lineTo(xAt(colW, i), yH(i))
                }
                drawPath(
                    hiP,
                    color = Color(0xFFEF8F1A),
                    style = Stroke(width = (2.dp * scale).toPx(), join = StrokeJoin.Round),
                )
                // The dots are drawn after the line, so they sit on top of it.
                for (i in 0 until n) {
                    drawCircle(
                        Color(0xFFEF8F1A),
                        radius = (5.dp * scale).toPx(),
                        center = Offset(xAt(colW, i), yH(i)),
                    )
                }
                val loP = Path().apply {
                    moveTo(xAt(colW, 0), yL(0))
                    for (i in 1 until n) lineTo(xAt(colW, i), yL(i))
                }
                drawPath(
                    loP,
                    color = Color(0xFF29B89E),
                    style = Stroke(width = (2.dp * scale).toPx(), join = StrokeJoin.Round),
                )
                for (i in 0 until n) {
                    drawCircle(
                        Color(0xFF29B89E),
                        radius = (5.dp * scale).toPx(),
                        center = Offset(xAt(colW, i), yL(i)),
                    )
                }
            }
        }
        Canvas(Modifier.fillMaxSize(), onDraw = onDraw)
    }
}

// Thin horizontal separator line, scaled by s.
@Composable private fun sep(s: Float) = Box(Modifier.fillMaxWidth().height((0.5 * s).dp).padding(horizontal = (4 * s).dp).background(Color(0x1F3C3C43)))
/**
 * Calendar months are zero-based, hence the +1; the label has no leading zeros.
 */
private fun todayShortDate(): String { val c = Calendar.getInstance(); return "${c.get(Calendar.MONTH) + 1}/${c.get(Calendar.DAY_OF_MONTH)}" }
/**
 * 60 dp per hour column, scaled. The hour cells, wind cells, fish cells and sparkline x positions
 * all rely on this value.
 */
private fun hourColW(s: Float) = (60 * s).dp
/**
 * Gap between hour columns, scaled. Example for xPos below: 180 px columns with 18 px gaps put
 * column 2's center at 2 × 198 + 90 = 486 px.
 */
private fun hourGap(s: Float) = (6 * s).dp
// Center x of column i when columns have no gap.
private fun xAt(col: Float, i: Int) = i * col + col / 2
// Center x of column i when columns are separated by gap.
private fun xPos(col: Float, gap: Float, i: Int) = i * (col + gap) + col / 2
// Maps value v into the vertical space between padTop and h - padBot, higher values drawn higher.
private fun yPos(padTop: Float, h: Float, padBot: Float, tMin: Float, tSpread: Float, v: Float) = padTop + (h - padTop - padBot) * (1f - (v - tMin) / tSpread)

// ── iOS-style menu dropdown with AnimatedVisibilityScope ──
@Composable
private fun AnimatedVisibilityScope.WeatherMenuDropdownContent(
    scale: Float,
    onDismiss: () -> Unit,
    context: Context,
    stationName: String,
    latitude: Double,
    longitude: Double,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit
) {
    // Corner shape shared by the menu's shadow and its clip, so both follow the same rounded
    // outline.
    val shape = RoundedCornerShape(13.dp * scale)
    Column(
        modifier = Modifier
            .width(210.dp * scale)
            .shadow(
                elevation = 16.dp * scale,
                shape = shape,
                ambientColor = Color.Black.copy(alpha = 0.08f),
                spotColor = Color.Black.copy(alpha = 0.18f)
            )
            .clip(shape)
            .background(Color(0xFFF8F8F8)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each handler dismisses the menu first and then acts, so the popup starts closing before
        // the other activity opens.
        val onShare = remember(onDismiss, context, stationName) {
            {
                onDismiss()
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // Plain text naming the station, sent through the system chooser.
                    putExtra(Intent.EXTRA_TEXT, "查看潮汐站：$stationName")
                }
                context.startActivity(Intent.createChooser(shareIntent, "分享"))
            }
        }
        IosMenuRow(
            text = "分享",
            trailing = { ShareIcon(scale) },
            scale = scale,
            onClick = onShare
        )
        IosMenuDivider(scale)
        // First tries a route URI on a custom map-app scheme; if startActivity throws because
        // nothing handles it, a standard geo URI with the coordinates and station name as the
        // label is tried.
        val onNavigate = remember(onDismiss, latitude, longitude, stationName, context) {
            {
                onDismiss()
                val uri = Uri.parse("amapuri://route/plan?dlat=$latitude&dlon=$longitude&dname=$stationName&dev=0&t=0")
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    // Fall back to a generic geo URI when the map app is not installed
                    val geoUri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude($stationName)")
                    // With no map app at all, nothing opens rather than the app crashing.
                    try { context.startActivity(Intent(Intent.ACTION_VIEW, geoUri)) } catch (_: Exception) {}
                }
            }
        }
        IosMenuRow(
            text = "导航",
            trailing = { NavigateIcon(scale) },
            scale = scale,
            onClick = onNavigate
        )
        IosMenuDivider(scale)
        // The label, like the star color, reflects the favorite state at the moment the menu was
        // composed.
        val favoriteLabel = if (isFavorite) "取消收藏" else "收藏"
        // Dismisses first, then calls the pane's toggle, which forwards to the view model.
        val onFavorite = remember(onDismiss, onToggleFavorite) {
            {
                onDismiss()
                onToggleFavorite()
            }
        }
        IosMenuRow(
            text = favoriteLabel,
            trailing = { FavoriteIcon(isFavorite, scale) },
            scale = scale,
            onClick = onFavorite
        )
    }
}

// Menu row icons: 20·scale dp, system blue; the star is grey while the station is a favourite.
@Composable
private fun ShareIcon(scale: Float) =
    SfIconShare(Color(0xFF007AFF), Modifier.size(20.dp * scale), 20.dp * scale)

@Composable
private fun NavigateIcon(scale: Float) =
    SfIconMapFill(Color(0xFF007AFF), Modifier.size(20.dp * scale), 20.dp * scale)

@Composable
private fun FavoriteIcon(isFavorite: Boolean, scale: Float) =
    SfIconStarFill(Color(if (isFavorite) 0xFF8E8E93 else 0xFFFF9F0A), Modifier.size(20.dp * scale), 20.dp * scale)

/**
 * 根据降水类型字符串判断雨量等级
 */
private fun rainIntensityFor(text: String): RainIntensity =
    when {
        // Order matters: thunder and the heavy-rain words are checked first. Example: a
        // thunder-shower text is HEAVY even though it also contains the shower word, a plain
        // shower is MEDIUM, and light rain falls to LIGHT through the bare rain word.
        text.contains("雷") || text.contains("暴雨") || text.contains("大雨") || text.contains("强阵雨") ->
            RainIntensity.HEAVY
        text.contains("中雨") || text.contains("阵雨") || text.contains("到中雨") ->
            RainIntensity.MEDIUM
        text.contains("雨") -> RainIntensity.LIGHT
        else -> RainIntensity.NONE
    }

/**
 * 当前时刻的渐变色，按雨量等级由浅到深
 */
private fun currentHourGradient(intensity: RainIntensity): List<Color> =
    when (intensity) {
        // Each stronger intensity gives a darker pair, so the current-hour cell darkens with the
        // rain.
        RainIntensity.NONE ->
            listOf(Color(0xFF59ADE2), Color(0xFF3D91C7))
        RainIntensity.LIGHT ->
            listOf(Color(0xFF6B9ECC), Color(0xFF4D80AD))
        RainIntensity.MEDIUM ->
            listOf(Color(0xFF3D6188), Color(0xFF29476E))
        RainIntensity.HEAVY ->
            listOf(Color(0xFF2A3A4E), Color(0xFF1A2535))
    }

/** Hero 卡片：温度、天气描述、摘要、Badge 以及雨滴和闪电特效 */
@Composable
private fun WeatherHero(
    w: WeatherNowResponse,
    hourly: List<WeatherHourlyItem>,
    daily: List<WeatherDailyItem>,
    headerPad: Dp,
    rainEnabled: Boolean = true,
) {
    // Scale used for the padding, font sizes and letter spacing of the hero text.
    val scale = LocalWeatherScale.current
    // 浅色渐变背景，不随明暗模式切换
    val heroGradient = Brush.linearGradient(
        0f to Color(0xFF3D91C7),
        0.3f to Color(0xFF59ADE2),
        0.58f to Color(0xFF8CC9F0),
        0.82f to Color(0xFFC7E6F5),
        1f to Color(0xFFEBF7FC),
        start = Offset.Zero, end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
    )

    // 使用当前整点小时的天气数据
    val curHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // The current hour's item, when present, overrides the current-weather response for both the
    // big temperature and the description.
    val curHourly = hourly.firstOrNull { it.hour.take(2).toIntOrNull() == curHour }
    // Falls back to the response's temperature when no hourly label matches the current hour.
    val heroTemp = curHourly?.temp ?: w.temp
    val heroWeather = curHourly?.text?.takeIf { it.isNotBlank() }
        ?: w.text.takeIf { it.isNotBlank() } ?: "--"

    // 按天气描述判定降雨强度，暗层透明度随强度渐变
    // rainEnabled 为 false 时不改变暗层透明度，只是不渲染雨滴或闪电特效
    val intensity = rainIntensityFor(heroWeather)
    // Darkening layer opacity per intensity, from none up to full opacity for HEAVY.
    val rainTargetAlpha = when (intensity) {
        RainIntensity.NONE -> 0f
        RainIntensity.LIGHT -> 0.45f
        RainIntensity.MEDIUM -> 0.70f
        RainIntensity.HEAVY -> 1.0f
    }
    // Changes in darkness animate over 1.5 s, so a change in intensity fades rather than jumps.
    val rainAlphaAnim by animateFloatAsState(rainTargetAlpha, tween(1500), 0f, label = "heroRainDark")

    // Hero 渐变区块
    Box(modifier = Modifier.fillMaxWidth().background(heroGradient)) {
        // 雨天暗层（暗度随强度渐变）
        if (rainAlphaAnim > 0f) {
            // The overlay is composed only while its animated alpha is above zero.
            Box(modifier = Modifier.matchParentSize().background(Color(0xFF1A2A3E).copy(alpha = rainAlphaAnim)))
        }

        // The top padding clears the status bar, the 52 dp nav bar and 8 dp more; the 72 dp bottom
        // padding leaves room for the 60 dp wave.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp * scale).padding(top = headerPad + 52.dp * scale + 8.dp * scale, bottom = 72.dp * scale),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(0.dp), horizontalAlignment = Alignment.Start) {
                // 温度大字体
                Text(
                    "${heroTemp}°", style = TextStyle(color = Color.White, fontSize = (72 * scale).sp, fontWeight = FontWeight.Thin, letterSpacing = (-3f * scale).sp, lineHeight = (72 * scale).sp)
                )
                // 天气描述（温度正下方，简洁显示不加 Icon）
                Text(heroWeather, modifier = Modifier.padding(top = 2.dp * scale), color = Color.White.copy(alpha = 0.95f), fontSize = (18 * scale).sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp * scale))

                // 一句话摘要
                val summary = buildSummary(w, hourly, daily)
                if (summary.isNotBlank()) {
                    Text(summary, color = Color.White.copy(alpha = 0.65f), fontSize = (13 * scale).sp)
                }
            }

            // 右侧 Badge 列
            Column(verticalArrangement = Arrangement.spacedBy(6.dp * scale), horizontalAlignment = Alignment.End) {
                HeroBadge("🌡", "体感 ${w.feelsLike}°")
                HeroBadge(currentUvEmoji(hourly, daily), "紫外线 ${uvLevelText(hourly, daily)}")
                // The temperature-range badge appears only when the high is above the low, the
                // same rule the metric card uses.
                if (w.tempMax > w.tempMin) {
                    HeroBadge("↕", "温差 ${w.tempMax - w.tempMin}°")
                }
            }
        }

        // 雨滴粒子层
        if (rainEnabled && intensity != RainIntensity.NONE) {
            RainParticleLayer(intensity, Modifier.matchParentSize())
        }
        // 闪电层（暴雨场景）
        if (rainEnabled && intensity == RainIntensity.HEAVY) {
            // Lightning is added on top of the rain only for HEAVY.
            LightningLayer(Modifier.matchParentSize())
        }

        // Hero 底部过渡波浪
        HeroWave(Modifier.align(Alignment.BottomCenter).fillMaxWidth())
    }
}

// Locked six-day forecast card: the first column shows today's data,
// the other five columns are placeholder blocks behind a VIP prompt.
@Composable
private fun SixDayLocked(
    item: WeatherDailyItem?,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Scale used for the row padding, placeholder sizes and font sizes.
    val scale = LocalWeatherScale.current
    val bg = Color(0xFF4E9FD4).copy(alpha = 0.07f)
    val accent = Color(0xFF007AFF)
    val dim = Color(0xFFE1E1E6)

    // The whole teaser is one tap target that calls the upgrade callback.
    Column(modifier.clickable { onClick() }) {
        Row(Modifier.fillMaxWidth()) {
            // The first column builds its own modifier to add the highlight; the other five
            // columns reuse this cell modifier.
            val cell = Modifier.weight(1f).padding(vertical = (5 * scale).dp)
            Box(Modifier.weight(1f).background(bg).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                Text("今天", fontSize = (12 * scale).sp, fontWeight = FontWeight.Bold, color = accent)
            }
            // Five grey placeholder bars stand in for the locked days.
            repeat(5) {
                Box(cell, contentAlignment = Alignment.Center) {
                    Box(Modifier.width((24 * scale).dp).height((9 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
                }
            }
        }
        // The same divider as the grid, built by sep.
        sep(scale)

        Row(Modifier.fillMaxWidth()) {
            val cell = Modifier.weight(1f).padding(vertical = (4 * scale).dp)
            Box(Modifier.weight(1f).background(bg).padding(vertical = (4 * scale).dp), contentAlignment = Alignment.Center) {
                // The date comes from the device clock, not from the daily item.
                Text(
                    todayShortDate(),
                    fontSize = (11 * scale).sp,
                    color = TideTextSecondary
                )
            }
            repeat(5) { Box(cell, contentAlignment = Alignment.Center) {
                Box(Modifier.width((18 * scale).dp).height((7 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
            } }
        }
        sep(scale)

        Row(Modifier.fillMaxWidth()) {
            val textDay = item?.textDay ?: ""
            Box(Modifier.weight(1f).background(bg).padding(vertical = (4 * scale).dp), contentAlignment = Alignment.Center) {
                // An absent item gives an empty text, which maps to the fallback emoji.
                Text(conditionEmojiFor(textDay), fontSize = (20 * scale).sp)
            }
            repeat(5) {
                Box(Modifier.weight(1f).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                    SfIconLock(accent.copy(alpha = 0.45f), Modifier.size((15 * scale).dp), size = (15 * scale).dp)
                }
            }
        }

        Row(Modifier.fillMaxWidth()) {
            Box(Modifier.weight(1f).background(bg).padding(vertical = (4 * scale).dp), contentAlignment = Alignment.Center) {
                Text(item?.textDay ?: "--", fontSize = (11 * scale).sp, color = TideTextSecondary, maxLines = 1)
            }
            repeat(5) { Box(Modifier.weight(1f).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                Box(Modifier.width((28 * scale).dp).height((7 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
            } }
        }
        sep(scale)

        // ── 高温 ──
        Row(Modifier.fillMaxWidth()) {
            val cell = Modifier.weight(1f).padding(vertical = (5 * scale).dp)
            Box(Modifier.weight(1f).background(bg).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                // With no item, the template prints dashes followed by the degree sign.
                Text("${item?.tempMax ?: "--"}°", fontSize = (15 * scale).sp, fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF29455C))
            }
            repeat(5) { Box(cell, contentAlignment = Alignment.Center) {
                Box(Modifier.width((28 * scale).dp).height((11 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
            } }
        }

        // ── 温度曲线 ──
        Row(Modifier.fillMaxWidth().height((52 * scale).dp)) {
            // A flat faint orange line stands in for the chart in the first column.
            Box(Modifier.weight(1f).fillMaxHeight().background(bg), contentAlignment = Alignment.Center) {
                Box(Modifier.fillMaxWidth().height((2 * scale).dp).background(Color(0xFFEF8F1A).copy(alpha = 0.2f)))
            }
            repeat(5) {
                Box(
                    Modifier.weight(1f).fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth().height((2 * scale).dp)
                            .clip(RoundedCornerShape((1 * scale).dp))
                            .background(dim)
                    )
                }
            }
        }

        // ── 低温 ──
        Row(Modifier.fillMaxWidth()) {
            val cell = Modifier.weight(1f).padding(vertical = (5 * scale).dp)
            Box(Modifier.weight(1f).background(bg).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                Text(
                    "${item?.tempMin ?: "--"}°", fontSize = (15 * scale).sp, fontWeight = FontWeight.Medium,
                    color = Color(0xFF29B89E)
                )
            }
            repeat(5) { Box(cell, contentAlignment = Alignment.Center) {
                Box(Modifier.width((28 * scale).dp).height((11 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
            } }
        }
        sep(scale)

        // ── 夜间天气 ──
        Row(Modifier.fillMaxWidth()) {
            val textNight = item?.textNight ?: ""
            Box(Modifier.weight(1f).background(bg).padding(vertical = (4 * scale).dp), contentAlignment = Alignment.Center) {
                Text(nightConditionEmojiFor(textNight), fontSize = (20 * scale).sp)
            }
            repeat(5) { Box(Modifier.weight(1f).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                Box(Modifier.width((22 * scale).dp).height((20 * scale).dp).clip(RoundedCornerShape((4 * scale).dp))
                    .background(dim))
            } }
        }
        Row(Modifier.fillMaxWidth()) {
            val cell = Modifier.weight(1f).padding(vertical = (5 * scale).dp)
            Box(Modifier.weight(1f).background(bg).padding(vertical = (4 * scale).dp), contentAlignment = Alignment.Center) {
                Text(item?.textNight ?: "--", fontSize = (11 * scale).sp, color = TideTextSecondary, maxLines = 1)
            }
            repeat(5) { Box(cell, contentAlignment = Alignment.Center) {
                Box(Modifier.width((28 * scale).dp).height((7 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
            } }
        }

        sep(scale)

        // ── 风向风力 ──────────────────────────────
        Row(Modifier.fillMaxWidth()) {
            val cell = Modifier.weight(1f).padding(vertical = (5 * scale).dp)
            Box(Modifier.weight(1f).background(bg).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                Text(item?.windDirDay ?: "--", fontSize = (11 * scale).sp, color = TideTextSecondary)
            }
            repeat(5) { Box(cell, contentAlignment = Alignment.Center) {
                Box(Modifier.width((28 * scale).dp).height((8 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim)) } }
        }
        Row(Modifier.fillMaxWidth()) {
            val cell = Modifier.weight(1f).padding(vertical = (5 * scale).dp)
            Box(Modifier.weight(1f).background(bg).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                Text("${item?.windScaleDay ?: "--"}级", fontSize = (11 * scale).sp, color = TideTextSecondary)
            }
            repeat(5) { Box(cell, contentAlignment = Alignment.Center) {
                Box(Modifier.width((22 * scale).dp).height((8 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
            } }
        }

        // Prompt text under the grid; the tap is handled by the column's clickable.
        Box(
            Modifier.fillMaxWidth().padding(top = (12 * scale).dp, bottom = (4 * scale).dp),
            contentAlignment = Alignment.Center
        ) {
            Text("升级VIP解锁全部", fontSize = (12 * scale).sp, color = accent, fontWeight = FontWeight.Medium)
        }
    }
}

/** 雨强等级 */
internal enum class RainIntensity {
    /**
     * Ordered from no rain to heavy; the when expressions over it handle all four values.
     */
    NONE, LIGHT, MEDIUM, HEAVY
}
