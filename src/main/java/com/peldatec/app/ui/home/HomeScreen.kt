/*
 * Builds the home screen of a tide app. HomeScreen collects the ViewModel's state flows and asks
 * for location permission the first time it is composed. It then hands those State objects to
 * HomeScreenContent, which fills one LazyColumn: an optional VIP banner, the weather card, a
 * collapsible favorites section and the nearby-landmark list. The favorites can be dragged to
 * reorder, which works through item keys that match the stored favorite ids, and swiped left to
 * uncover a delete action. The rest of the file is small item and click-action classes and Canvas
 * drawing helpers, and every size is multiplied by the scale read from LocalWeatherScale.
 */
package com.peldatec.app.ui.home

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.R
import com.peldatec.app.data.model.FishingMark
import com.peldatec.app.data.model.LandmarkKind
import com.peldatec.app.data.model.NearbyLandmark
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.data.model.WeatherNowResponse
import com.peldatec.app.service.FeedbackBadgeService
import com.peldatec.app.ui.components.SfIconPerson
import com.peldatec.app.ui.theme.LocalStrings
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideGreen
import com.peldatec.app.ui.theme.TideRed
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * Background shared by the scaffold, the top app bar and the weather card, so the three blend into
 * one surface.
 */
private val BgColor = Color(0xFFFAFAFA)
/** iOS 系统蓝 */
internal val iOSBlue = Color(0xFF007AFF)
/**
 * Tint for the wind and humidity metric icons.
 */
internal val sfSkyBlue = Color(0xFF32ADE6)
/**
 * Tint for the temperature metric icon and the favorite star, which also sits on this colour at
 * 10% alpha.
 */
private val sfOrange = Color(0xFFFF9500)
/**
 * The one colour used by every weather glyph drawn further down.
 */
private val sfGold = Color(0xFFFFCC00)

/**
 * Entry composable. The model defaults to a Hilt-provided ViewModel, and navigation happens only
 * through the callbacks passed in.
 */
@Composable
fun HomeScreen(
    onStationSelected: (TideStation) -> Unit,
    onProfile: () -> Unit,
    onVip: () -> Unit,
    onMapPicker: () -> Unit = {},
    model: HomeViewModel = hiltViewModel()
) {
    // The scale factor multiplied into every dp and sp below. For example, s = 1.2 turns a 22 dp
    // icon into 26.4 dp.
    val s = LocalWeatherScale.current
    // These stay as State objects instead of plain values, so .value is read inside the child
    // composables that show them and not here.
    val favorites = model.favorites.collectAsState()
    val nearbyLandmarks = model.nearbyLandmarks.collectAsState()
    val weather = model.weather.collectAsState()
    val cityName = model.locationService.cityName.collectAsState()
    val isLoading = model.isLoading.collectAsState()
    val isVip = model.isVip.collectAsState()
    model.searchQuery.collectAsState()
    model.searchResults.collectAsState()
    val fishingMarks = model.fishingMarks.collectAsState()

    // Expanded/collapsed flag shared by the section header's toggle and the list builder. It
    // starts expanded and lives only as long as this composition.
    val favExpanded = remember { mutableStateOf(true) }
    // One LazyListState drives both the LazyColumn and the reorder state, so drag positions are
    // measured against the same list that is shown.
    val listState = rememberLazyListState()
    // Drag callbacks report item keys rather than indices, so each key is looked up in the stored
    // favorite id list, the list whose indices reorderFavorites moves.
    val reorderableLazyListState = rememberReorderableLazyListState(listState) { from, to ->
        val favoriteIds = model.appRepo.favoriteIds.value
        // indexOfFirst gives -1 for a key that is not a favorite id, such as a "nearby_" key. For
        // ids [a, b, c], dragging c onto a gives from 2 and to 0.
        val fromIndex = favoriteIds.indexOfFirst { it == from.key }
        val toIndex = favoriteIds.indexOfFirst { it == to.key }
        // A move is applied only when both keys resolve. Otherwise the drag event is dropped.
        if (fromIndex >= 0 && toIndex >= 0) {
            model.reorderFavorites(fromIndex, toIndex)
        }
    }

    // The feedback service is also obtained through hiltViewModel. Its unread count feeds the
    // badge on the profile button.
    val modelFeedback = hiltViewModel<FeedbackBadgeService>()
    val unreadCount = modelFeedback.unreadCount.collectAsState()

    // Context is needed here only for the permission check below.
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Location permission request; the result is handled by onLocationPermissionResult.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> onLocationPermissionResult(model, scope, snackbarHostState, granted) }

    // The Unit key runs this block once each time HomeScreen enters composition. The unread count
    // is refreshed first, before the permission branch.
    LaunchedEffect(Unit) {
        modelFeedback.refresh()
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Location and weather are requested only once the permission is already held. Otherwise
        // the system dialog is shown and onLocationPermissionResult handles the outcome.
        if (granted) {
            // Location is requested before weather is loaded. The granted branch of
            // onLocationPermissionResult uses the same order.
            model.locationService.requestLocation()
            model.loadWeatherIfNeeded()
        } else {
            // Only the permission string is passed. The result arrives later through the launcher
            // callback declared above.
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // The scaffold's inner padding is passed on to the list, so the content starts below the top
    // bar.
    Scaffold(
        topBar = {
            Column {
                CenterAlignedTopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy((6 * s).dp)) {
                            // The tint is Unspecified so the wave drawable keeps its own colours
                            // instead of taking the content colour.
                            Icon(
                                painter = painterResource(R.drawable.ic_wave),
                                contentDescription = "StudyScopeHiDE",
                                modifier = Modifier.size((22 * s).dp),
                                tint = Color.Unspecified
                            )
                            // The title text sits beside the icon with a gap of 6 dp times the
                            // scale.
                            homeScreenTitle(s)
                        }
                    },
                    navigationIcon = {
                        profileButton(s, onProfile, unreadCount)
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = BgColor)
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = BgColor
    ) { innerPadding ->
        HomeScreenContent(
            s = s,
            lazyListState = listState,
            isVip = isVip,
            onVipClick = onVip,
            weather = weather,
            cityName = cityName,
            favorites = favorites,
            reorderState = reorderableLazyListState,
            vm = model,
            onStationClick = onStationSelected,
            fishingMarks = fishingMarks,
            onAddMarkClick = onMapPicker,
            nearbyLandmarks = nearbyLandmarks,
            isLoading = isLoading,
            favExpanded = favExpanded
        )(innerPadding)
    }
}

/**
 * The other form of the profile button: a material badge over a person icon. The badge is drawn
 * only when there are unread items. A count of zero shows the plain icon.
 */
@Composable
private fun profileBadgedBox(s: Float, onProfileClick: () -> Unit, unreadCount: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy((8 * s).dp)) {
        // This badge prints the raw count with no cap, unlike the "99+" limit in profileButton.
        BadgedBox(badge = { if (unreadCount > 0) Badge { Text("$unreadCount", style = MaterialTheme.typography.labelSmall) } }) {
            IconButton(onClick = onProfileClick) {
                Icon(Icons.Filled.Person, LocalStrings.current.profile, Modifier.size((22 * s).dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun profileButton(
    s: Float,
    onProfileClick: () -> Unit,
    unreadBadge: State<Int>,
) {
    // The interaction source is remembered so the ripple state survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val label = LocalStrings.current.profile
    // A 44 dp touch target around a 22 dp icon. The unbounded ripple of radius 18 dp stays inside
    // the box, and the semantics block gives the clickable box its accessible label.
    Box(
        modifier = Modifier
            .padding(start = 8.dp * s)
            .size(44.dp * s)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = false, radius = 18.dp * s),
                onClick = onProfileClick,
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        SfIconPerson(
            color = iOSBlue,
            size = 22.dp * s,
        )
        // Reading the value here limits recomposition on unread changes to this button.
        val badgeCount = unreadBadge.value
        if (badgeCount > 0) {
            // Counts above 99 collapse to "99+". For example, 150 shows "99+" and 7 shows "7".
            val badgeText = if (badgeCount > 99) "99+" else "$badgeCount"
            // Single digits get a round badge, wider counts a pill
            val badgeWidth = (if (badgeCount < 10) 18.dp else 22.dp) * s
            // A corner radius of 9 dp is half the 18 dp height, so the 18 dp wide badge is a
            // circle and the 22 dp wide one is a pill.
            val badgeHeight = 18.dp * s
            // The badge is pinned to the top-end corner and pushed 4 dp right and 2 dp up, so it
            // overlaps the icon's corner. The white border separates it from what lies behind.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 4.dp * s, y = (-2).dp * s)
                    .size(width = badgeWidth, height = badgeHeight)
                    .clip(RoundedCornerShape(9.dp * s))
                    .background(TideRed)
                    .border(
                        width = 1.5f.dp * s,
                        color = Color.White,
                        shape = RoundedCornerShape(9.dp * s),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = badgeText,
                    color = Color.White,
                    fontSize = (11 * s).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
fun homeScreenTitle(s: Float) {
    // Fixed title text. The font size is multiplied by the scale like everything else here.
    Text(
        text = "嗨潮汐",
        fontSize = 17.sp * s,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Handles the permission dialog's outcome. When granted, it makes the same two calls as the
 * LaunchedEffect path. When denied, it shows a snackbar.
 */
private fun onLocationPermissionResult(
    model: HomeViewModel,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    granted: Boolean,
) {
    if (granted) {
        model.locationService.requestLocation()
        model.loadWeatherIfNeeded()
    } else {
        // showSnackbar suspends until the message is dismissed, so it runs in a launched coroutine
        // and not in the callback itself.
        scope.launch {
            snackbarHostState.showSnackbar("未授权定位，将使用默认城市")
        }
    }
}
@Composable
private fun VipBanner(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every dimension in the banner is multiplied by this scale.
    val scale = LocalWeatherScale.current
    val shape = RoundedCornerShape(40.dp * scale)
    // The banner is a white pill with a faint shadow and a thin border, laid out as crown icon,
    // text column and button.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 2.dp * scale,
                    shape = shape,
                    ambientColor = Color.Transparent,
                    spotColor = Color.Black.copy(alpha = 0.04f),
                )
                .background(Color.White, shape)
                .border(1.dp * scale, Color.Black.copy(alpha = 0.06f), shape)
                .padding(horizontal = 16.dp * scale, vertical = 12.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Crown icon drawn on a 28 x 24 grid
        Canvas(modifier = Modifier.size(width = 28.dp * scale, height = 22.dp * scale)) {
            // Maps crown-grid units to pixels. For example, a 56 px wide canvas gives sx = 2, so
            // grid x 14 lands at 28 px.
            val sx = size.width / 28f
            val sy = size.height / 24f
            // The stroke width follows the horizontal factor only.
            val stroke = Stroke(
                width = 1.8f * sx,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            val tint = TideTextPrimary
            // The crown's base line, from grid x 3 to x 25 at y 19.
            drawLine(
                color = tint,
                start = Offset(3f * sx, 19f * sy),
                end = Offset(25f * sx, 19f * sy),
                strokeWidth = stroke.width,
                cap = StrokeCap.Round,
            )
            // An open outline rising from the base to three peaks at x 3, 14 and 25, with valleys
            // at y 13, then back down to the base. It is only stroked, never filled.
            val path = Path().apply {
                moveTo(5f * sx, 19f * sy)
                lineTo(3f * sx, 8f * sy)
                lineTo(9f * sx, 13f * sy)
                lineTo(14f * sx, 4f * sy)
                lineTo(19f * sx, 13f * sy)
                lineTo(25f * sx, 8f * sy)
                lineTo(23f * sx, 19f * sy)
            }
            drawPath(path = path, color = tint, style = stroke)
        }

        Spacer(Modifier.width(12.dp * scale))

        // weight(1f) gives the text column all spare width, which keeps the button at the right
        // edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "嗨潮汐 VIP",
                color = TideTextPrimary,
                fontSize = (15f * scale).sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "无广告 · 精准预报 · 鱼情分析",
                color = TideTextSecondary,
                fontSize = (13f * scale).sp,
            )
        }

        Spacer(Modifier.width(8.dp * scale))

        // The call-to-action button uses the same blue as the profile icon, with its padding
        // scaled.
        Button(
            onClick = onClick,
            shape = RoundedCornerShape(20.dp * scale),
            colors = ButtonDefaults.buttonColors(containerColor = iOSBlue),
            contentPadding = PaddingValues(horizontal = 16.dp * scale, vertical = 8.dp * scale),
        ) {
            Text(
                text = "免费试用",
                color = Color.White,
                fontSize = (13f * scale).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** 位置权限被拒绝时的提示。 */
internal suspend fun showLocationPermissionHint(snackbarHostState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed, so it must be called from a coroutine.
    snackbarHostState.showSnackbar("允许位置权限后可显示附近天气")
}

/**
 * Holds every input of the home list as State objects or callbacks. Values are read only inside
 * invoke, so recomposition happens inside the LazyColumn's item lambdas.
 */
internal class HomeScreenContent(
    private val s: Float,
    private val lazyListState: LazyListState,
    private val isVip: State<Boolean>,
    private val onVipClick: () -> Unit,
    private val weather: State<WeatherNowResponse?>,
    private val cityName: State<String>,
    private val favorites: State<List<TideStation>>,
    private val reorderState: ReorderableLazyListState,
    private val vm: HomeViewModel,
    private val onStationClick: (TideStation) -> Unit,
    private val fishingMarks: State<List<FishingMark>>,
    private val onAddMarkClick: () -> Unit,
    private val nearbyLandmarks: State<List<NearbyLandmark>>,
    private val isLoading: State<Boolean>,
    private val favExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The bottom content padding of 40 dp times the scale leaves room after the last item.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            state = lazyListState,
            contentPadding = PaddingValues(bottom = 40.dp * s)
        ) {
            // VIP Banner for non-VIP users
            if (!isVip.value) {
                // The banner item exists only while isVip is false and drops out of the list when
                // it turns true.
                item { vipBannerItem(s, onVipClick) }
            }
            // 1. Weather Header (Scrollable)
            item { with(WeatherCardItem(weather, cityName)) { invoke() } }
            
            // 2. Favorites Section Header
            item { with(FavoritesSection(favExpanded, s)) { invoke() } }
            
            // 3. Favorite Items
            if (favExpanded.value) {
                // Station ids serve both as LazyColumn keys and as ReorderableItem keys. These are
                // the keys the reorder callback in HomeScreen looks up in the favorite id list.
                // When the section is collapsed, both the rows and the add-mark item are left out.
                items(favorites.value, key = { it.id }) { station ->
                    ReorderableItem(reorderState, key = station.id) { isDragging ->
                        with(ReorderableStationItem(station, vm, onStationClick, fishingMarks, s)) { invoke(isDragging) }
                    }
                }
                // The add-mark button sits after the last favorite and hides along with the
                // favorites.
                item {
                    // 添加钓点按钮
                    with(AddMarkItem(onAddMarkClick, s)) { invoke() }
                }
            }
            
            // 4. Nearby Data Section
            if (nearbyLandmarks.value.isNotEmpty() || isLoading.value) {
                // The header shows when there is data or a load in progress. For example, loading
                // with an empty list gives the header plus the spinner.
                item(content = sectionHeaderItem)
            }
                
            // The spinner replaces the list only while nothing is loaded yet. A reload with
            // landmarks already present keeps showing them.
            if (isLoading.value && nearbyLandmarks.value.isEmpty()) {
                item { NearbyLoading(s) }
            } else {
                // Keys must be unique across the whole list. A landmark id is its station id, which
                // can also be a favorite's key, so landmark keys carry a prefix.
                items(nearbyLandmarks.value, key = { "nearby_" + it.id }) { landmark ->
                    NearbyLandmarkItem(landmark, onStationClick, s)
                }
                
                // The footer hint appears only below a non-empty landmark list.
                if (nearbyLandmarks.value.isNotEmpty()) {
                    item { tideHintItem(s) }
                }
            }
        }
    }
}

/** Spinner row shown while the first station list loads. */
@Composable
private fun NearbyLoading(s: Float) {
    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp * s), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp * s), color = iOSBlue, strokeWidth = 2.dp * s)
    }
}

/** A nearby landmark row; a tap opens the landmark's tide station. */
@Composable
private fun NearbyLandmarkItem(landmark: NearbyLandmark, onStationClick: (TideStation) -> Unit, s: Float) {
    // tideStation can be null. A tap on such a landmark then does nothing.
    NearbyLandmarkCard(
        landmark,
        onClick = { landmark.tideStation?.let(onStationClick) },
        modifier = Modifier.padding(horizontal = (14f * s).dp, vertical = (4f * s).dp),
    )
}

@Composable
private fun LazyItemScope.vipBannerItem(s: Float, onVipClick: () -> Unit) {
    // Side and bottom padding only, so the banner sits right under the top bar.
    VipBanner(
        onClick = onVipClick,
        modifier = Modifier.padding(start = 14.dp * s, end = 14.dp * s, bottom = 14.dp * s),
    )
}

/** Current-weather list item. */
internal class WeatherCardItem(
    private val weather: State<WeatherNowResponse?>,
    private val cityName: State<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The weather and city values are read here, inside the item, so only this item recomposes
        // when they change.
        WeatherCard(weather.value, cityName.value)
    }
}

/** “我的收藏” section header with the expand toggle. */
internal class FavoritesSection(private val favExpanded: MutableState<Boolean>, private val scale: Float) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionHeader("我的收藏") {
            // The toggle button is built and invoked at once as the header's trailing content.
            FavoriteToggleButton(favExpanded, scale)()
        }
    }
}

/** Text button that toggles the favorites section’s [favExpanded] state. */
internal class FavoriteToggleButton(private val favExpanded: MutableState<Boolean>, private val scale: Float) {
    @Composable
    operator fun invoke() {
        // Flipping the shared flag makes HomeScreenContent add or drop the favorite rows and the
        // add-mark item.
        TextButton(onClick = { favExpanded.value = !favExpanded.value }) {
            with(FavoriteToggleLabel(scale, favExpanded)) { invoke() }
        }
    }
}

/** “展开/收起” label reflecting [favExpanded]. */
internal class FavoriteToggleLabel(private val scale: Float, private val favExpanded: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (favExpanded.value) "收起" else "展开", color = iOSBlue, fontSize = (13f * scale).sp)
    }
}

/** A draggable favorite station row. */
internal class ReorderableStationItem(
    private val station: TideStation,
    private val vm: HomeViewModel,
    private val onStationClick: (TideStation) -> Unit,
    private val fishingMarks: State<List<FishingMark>>,
    private val scale: Float,
) {
    @Composable
    operator fun ReorderableCollectionItemScope.invoke(isDragging: Boolean) {
        // The distance comes from the ViewModel for each row on each composition and is shown in
        // whole kilometres.
        val dist = vm.distanceKm(station)
        // Click handlers are remembered, keyed on the values they capture.
        val clickAction = remember(onStationClick, station) { StationClickAction(onStationClick, station) }
        // The key is the fishingMarks State object, not its list, so the action reads the current
        // marks at tap time and is not rebuilt when they change.
        val favoriteAction = remember(station, fishingMarks, vm) { StationFavoriteAction(station, vm, fishingMarks) }
        // draggableHandle() is passed as the card modifier, which FavoriteCard places on the
        // three-bar strip, so a reorder drag starts only from those bars.
        FavoriteCard(station, dist, clickAction, favoriteAction, Modifier.draggableHandle(), Modifier.padding(horizontal = (14f * scale).dp, vertical = (4f * scale).dp))
    }
}

/** Card click -> passes [station] to [onStationClick]. */
internal class StationClickAction(private val onStationClick: (TideStation) -> Unit, private val station: TideStation) :
    () -> Unit {
    override fun invoke() {
        // Passes the station captured at construction, so a row always opens its own station.
        onStationClick(station)
    }
}

/** Un-favorite. Mark `mark_<id>` stations are unfavorited by removing the fishing mark. */
internal class StationFavoriteAction(
    private val station: TideStation,
    private val vm: HomeViewModel,
    private val fishingMarks: State<List<FishingMark>>,
) : () -> Unit {
    override fun invoke() {
        // For a station id "mark_42", the mark id is "42". If no mark has that id, nothing is
        // removed.
        if (station.id.startsWith("mark_")) {
            val markId = station.id.removePrefix("mark_")
            fishingMarks.value.find { it.id == markId }?.let { vm.removeFishingMark(it) }
        } else {
            // Any other station is unfavorited by toggling, and the station is removed from the
            // favorites flow.
            vm.toggleFavorite(station)
        }
    }
}

/** List item holding the add-mark button. */
internal class AddMarkItem(private val onAddMarkClick: () -> Unit, private val scale: Float) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Same horizontal and vertical padding as the favorite rows, so the button lines up with
        // the cards.
        AddMarkButton(onAddMarkClick, Modifier.padding(horizontal = (14f * scale).dp, vertical = (4f * scale).dp))
    }
}

/**
 * Stored as a lambda value so it can be passed straight to item(content = ...).
 */
private val sectionHeaderItem: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(title = "附近潮点")
}

@Composable
private fun LazyItemScope.tideHintItem(s: Float) {
    // A centered footer with extra bottom padding below the landmark list.
    Text(
        text = "显示当前位置附近的潮点和潮汐站",
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 18.dp * s, top = 8.dp * s, end = 18.dp * s, bottom = 24.dp * s),
        color = TideTextSecondary,
        fontSize = (13f * s).sp,
        textAlign = TextAlign.Center,
    )
}

// Animated wave canvas: two wave layers driven by infinite transitions with different periods.
@Composable
private fun WaveCanvas(
    modifier: Modifier = Modifier
) {
    // One infinite transition drives both phases, so the two layers share a clock.
    val transition = rememberInfiniteTransition(label = "wave")
    
    // Phase goes from 0 to 2π linearly every 15,870 ms and restarts. Because sin repeats at 2π,
    // the restart causes no visible jump.
    val phase1 by transition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(15_870, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "p1"
    )
    
    // A 9,700 ms period for the second layer makes the two waves drift at different speeds, so
    // their pattern keeps changing.
    val phase2 by transition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(9_700, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "p2"
    )

    Canvas(modifier = modifier) {
        // Back layer: baseline at half height, 2.2 cycles across the width and an amplitude of 18%
        // of the height. On a 76 px canvas, that is about 13.7 px of swing around y = 38.
        drawWave(phase1, 0.5f, 2.2f, size.height * 0.18f, Color(80f / 255f, 140f / 255f, 200f / 255f, 0.55f))
        // Front layer, drawn last so it lies on top: lower baseline at 68%, 3.1 cycles, a 12%
        // amplitude and a lighter, more transparent colour.
        drawWave(phase2, 0.68f, 3.1f, size.height * 0.12f, Color(110f / 255f, 165f / 255f, 215f / 255f, 0.35f))
    }
}

// ══════════════════════════════════════════════════════════
//  天气卡片
// ══════════════════════════════════════════════════════════

@Composable
internal fun WeatherCard(response: WeatherNowResponse?, city: String) {
    // Reads the scale directly, since this card is also called outside the list wrapper.
    val s = LocalWeatherScale.current
    Column(
        modifier = Modifier.fillMaxWidth().background(BgColor),
        verticalArrangement = Arrangement.Top
    ) {
        // ── top info row ────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp * s)
                .padding(top = 16.dp * s, bottom = 12.dp * s),
            verticalAlignment = Alignment.Top
        ) {
            // Left: location + live dot
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp * s)
            ) {
                // A blank city name means location is not resolved yet, so a placeholder is shown
                // instead.
                Text(city.ifBlank { "定位中…" }, color = TideTextPrimary,
                    fontSize = 22f.sp * s, fontWeight = FontWeight.Bold, letterSpacing = (-0.5f).sp * s)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp * s)) {
                    Box(Modifier.size(6.dp * s).clip(CircleShape).background(TideGreen))
                    // The status line follows the same blank test as the title above.
                    Text(if (city.isBlank()) "定位中…" else "当前位置 · 实时",
                        color = TideTextSecondary, fontSize = 11f.sp * s)
                }
            }
            // Right: real temp + condition
            Column(horizontalAlignment = Alignment.End) {
                Row(verticalAlignment = Alignment.Top) {
                    // With no response yet, the temperature shows "--".
                    Text(response?.temp?.toString() ?: "--", style = TextStyle(
                        color = TideTextPrimary, fontSize = 50f.sp * s,
                        fontWeight = FontWeight.Thin, letterSpacing = (-2f).sp * s, lineHeight = 52f.sp * s))
                    Text("°", modifier = Modifier.padding(top = 4.dp * s),
                        color = TideTextSecondary, fontSize = 20f.sp * s, fontWeight = FontWeight.Light)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp * s)) {
                    // An empty description goes to conditionEmojiFor and gets its default icon.
                    Text(conditionEmojiFor(response?.text ?: ""), fontSize = 20f.sp * s)
                    Text(response?.text ?: "--", color = TideTextSecondary, fontSize = 13f.sp * s)
                }
            }
        }

        // ── metrics row ──────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp * s).padding(bottom = 12.dp * s),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Three equal-weight columns. Only the first two draw a divider on their right edge,
            // so no line sits at the row's end.
            MetricCol(
                content = { Icon(Icons.Filled.Air, null, Modifier.size(18.dp * s), sfSkyBlue) },
                value = response?.let { "${it.windDir} ${it.windScale}级" } ?: "--",
                label = "当前风况", showDivider = true, modifier = Modifier.weight(1f)
            )
            MetricCol(
                content = { Icon(Icons.Filled.WaterDrop, null, Modifier.size(18.dp * s), sfSkyBlue) },
                value = response?.let { "${it.humidity}%" } ?: "--",
                label = "当下湿度", showDivider = true, modifier = Modifier.weight(1f)
            )
            MetricCol(
                content = { Icon(Icons.Filled.Thermostat, null, Modifier.size(18.dp * s), sfOrange) },
                value = response?.let { "${it.tempMin}~${it.tempMax}°" } ?: "--",
                label = "温差", showDivider = false, modifier = Modifier.weight(1f)
            )
        }

        // ── wave ─────────────────────────────────────────────
        WaveCanvas(modifier = Modifier.fillMaxWidth().height(76.dp * s))

        // separator
        HorizontalDivider(
            thickness = 0.5f.dp * s,
            color = Color.Black.copy(alpha = 0.07f)
        )
    }
}

/**
 * Draws the same air icon, size and tint as the wind metric.
 */
internal class WeatherAirIcon(private val s: Float) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Filled.Air,
            contentDescription = null,
            modifier = Modifier.size(18.dp * s),
            tint = sfSkyBlue
        )
    }
}

/**
 * Samples 81 points (i from 0 to 80) across the width, with y = sin(t·freq·2π + phase)·amp +
 * baseY. For example, t = 0.5, freq 2.2 and phase 0 give sin(2.2π) ≈ 0.588, so y ≈ baseY +
 * 0.588·amp.
 */
private fun DrawScope.drawWave(phase: Float, yFrac: Float, freq: Float, amp: Float, color: Color) {
    val baseY = size.height * yFrac
    val pts = (0..80).map { i ->
        val t = i.toFloat() / 80
        val x = size.width * t
        val y = sin(t * freq * 2f * Math.PI.toFloat() + phase) * amp + baseY
        Offset(x, y)
    }
    val path = Path().apply {
        moveTo(pts[0].x, pts[0].y)
        // Smooth the curve by bending through each point towards the midpoint with the next one
        for (i in 1 until pts.size - 1) {
            val mx = (pts[i].x + pts[i + 1].x) / 2f
            val my = (pts[i].y + pts[i + 1].y) / 2f
            quadraticTo(pts[i].x, pts[i].y, mx, my)
        }
        // The shape closes down to the bottom edge, so everything below the wave line is filled.
        lineTo(size.width, size.height)
        lineTo(0f, size.height)
        close()
    }
    // The gradient starts at the highest crest (smallest y), so the colour is full at the top of
    // the wave and fades to transparent at the bottom.
    val minY = pts.minOf { it.y }
    drawPath(
        path = path,
        brush = Brush.verticalGradient(
            listOf(color, color.copy(alpha = 0f)),
            startY = minY,
            endY = size.height
        )
    )
}

@Composable
private fun MetricCol(
    content: @Composable () -> Unit,
    label: String,
    value: String,
    showDivider: Boolean,
    modifier: Modifier,
) {
    val sf = LocalWeatherScale.current
    // IntrinsicSize.Min makes the box exactly as tall as its column, so the divider's
    // fillMaxHeight matches the text block.
    Box(modifier = modifier.height(IntrinsicSize.Min)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp * sf),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(3.dp * sf),
        ) {
            // The icon slot comes first, then the bold label, then the value.
            content()
            Text(label, color = TideTextPrimary, fontSize = (14f * sf).sp, fontWeight = FontWeight.SemiBold)
            Text(value, color = TideTextSecondary, fontSize = (12f * sf).sp)
        }
        if (showDivider) {
            // position divider at the right edge
            Box(
                modifier = Modifier
                    .width(0.5f.dp * sf)
                    .fillMaxHeight()
                    .align(Alignment.CenterEnd)
                    .background(Color(0x3C, 0x3C, 0x43, 0x14))
            )
        }
    }
}

@Composable
fun SectionHeader(title: String, trailing: (@Composable () -> Unit)? = null) {
    val sf = LocalWeatherScale.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp * sf).padding(top = 20.dp * sf, bottom = 8.dp * sf),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title.uppercase(),
            Modifier.weight(1f),
            color = TideTextSecondary,
            fontSize = (13f * sf).sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (sf * 0.9f).sp,
        )
        // The trailing slot is optional. When it is null, the title takes the whole row.
        trailing?.invoke()
    }
}

// StationCard: a tappable row card
// with a colored icon tile, a title, a subtitle, and either an expanded strip or a chevron.
@Composable
private fun StationCard(
    containerColor: Color,
    heroIcon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    trailingChevron: Boolean,
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    expandedModifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val scale = LocalWeatherScale.current
    val shape = RoundedCornerShape(16.dp * scale)
    // clickable comes before padding, so the whole card, padding included, responds to taps.
    // Shadow and border follow the same rounded shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadow(1.dp * scale, shape, ambientColor = Color.Transparent, spotColor = Color.Black.copy(alpha = 0.04f))
            .background(Color.White, shape)
            .border(1.dp * scale, Color.Black.copy(alpha = 0.05f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp * scale, vertical = 13.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp * scale)
    ) {
        // A 36 dp tile with rounded corners, filled with the caller's colour, holding the hero
        // icon.
        Box(
            modifier = Modifier
                .size(36.dp * scale)
                .clip(RoundedCornerShape(10.dp * scale))
                .background(containerColor),
            contentAlignment = Alignment.Center
        ) {
            heroIcon()
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp * scale)) {
            // Titles longer than 12 characters are cut to 12 and followed by an ellipsis.
            val displayTitle = if (title.length > 12) title.take(12) + "\u2026" else title
            // maxLines and ellipsis also apply, so a 12-character title too wide for the row is
            // cut again by width.
            Text(displayTitle, color = TideTextPrimary, fontSize = (17f * scale).sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = TideTextSecondary, fontSize = (13f * scale).sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        // The bar strip takes priority over the chevron. The chevron shows only when expanded is
        // false and trailingChevron is true.
        if (expanded) {
            // Three thin grey bars stacked vertically.
            Column(modifier = expandedModifier, verticalArrangement = Arrangement.spacedBy(3.dp * scale)) {
                repeat(3) {
                    Box(Modifier.size(16.dp * scale, 1.5f.dp * scale).background(Color(0xFFCCCCCC)))
                }
            }
        } else if (trailingChevron) {
            // A single right-pointing angle quotation mark serves as the chevron glyph.
            Text("\u203a", color = TideTextSecondary, fontSize = (18f * scale).sp)
        }
    }
}

/**
 * The two resting positions of a swipeable favorite card.
 */
internal enum class SwipeAnchor { Closed, Revealed }

internal suspend fun animateFavoriteCardClosed(state: AnchoredDraggableState<SwipeAnchor>) {
    // Animates back to the Closed anchor at offset 0.
    state.animateTo(SwipeAnchor.Closed)
}

// Swipe-to-reveal favorite card: dragging the station content left uncovers a delete action behind it.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FavoriteCard(
    station: TideStation,
    distanceKm: Int,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    cardModifier: Modifier = Modifier,
    modifier: Modifier = Modifier,
) {
    val s = LocalWeatherScale.current
    val density = LocalDensity.current
    // The reveal distance equals the delete box's width, so a fully revealed card uncovers exactly
    // the button. For example, at scale 1 and density 3 it is 228 px.
    val revealWidthPx = with(density) { (76f * s).dp.toPx() }
    val scope = rememberCoroutineScope()

    // Keyed on the pixel width, so a change of scale or density builds a new state that starts
    // Closed.
    val anchoredState = remember(revealWidthPx) {
        // A release past half the distance settles on the nearer-by-threshold anchor. For 228 px,
        // a release at 120 px goes to Revealed. A fling faster than 420 dp per second times the
        // scale picks its direction regardless of position.
        AnchoredDraggableState(
            initialValue = SwipeAnchor.Closed,
            anchors = DraggableAnchors {
                SwipeAnchor.Closed at 0f
                // The negative offset means the content slides left, uncovering the right edge.
                SwipeAnchor.Revealed at -revealWidthPx
            },
            positionalThreshold = { total -> total * 0.5f },
            velocityThreshold = { with(density) { (420f * s).dp.toPx() } },
            snapAnimationSpec = spring(),
            decayAnimationSpec = exponentialDecay(),
        )
    }

    // While the delete action is revealed, a tap closes the card instead of opening the station.
    val contentClick = remember<() -> Unit>(anchoredState, scope, onClick) {
        {
            // currentValue is the settled anchor, so a tap while the card rests open only closes
            // it.
            if (anchoredState.currentValue == SwipeAnchor.Revealed) {
                scope.launch { anchoredState.animateTo(SwipeAnchor.Closed) }
            } else {
                onClick()
            }
        }
    }
    // A lambda offset reads the drag position at placement time, so each drag frame moves the card
    // without recomposing it.
    val contentOffset: (Density) -> IntOffset = remember(anchoredState) {
        { _ -> IntOffset(anchoredState.requireOffset().roundToInt(), 0) }
    }
    // Fishing-mark stations are recognised by the same "mark_" prefix that StationFavoriteAction
    // checks.
    val isPin = station.id.startsWith("mark_")
    // For example, a region "X" at 3 km gives "X · 3 公里". Mark stations show the custom-spot label
    // in place of a region.
    val subtitleDist = (if (isPin) "自定义钓点" else station.region) + " · $distanceKm 公里"

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        contentAlignment = Alignment.TopStart,
    ) {
        // The delete button is composed first, so the sliding content box drawn after it covers it
        // while Closed.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width((76f * s).dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape((16f * s).dp))
                .background(TideRed)
                .clickable(onClick = onDelete),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = "删除",
                modifier = Modifier.size((26f * s).dp),
                tint = Color.White,
            )
        }

        // The offset is applied before anchoredDraggable, so the drag area moves together with the
        // visible card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset(contentOffset)
                .anchoredDraggable(anchoredState, Orientation.Horizontal),
            contentAlignment = Alignment.TopStart,
        ) {
            // expanded = true always shows the three-bar strip, the drag handle, in place of a
            // chevron.
            StationCard(
                containerColor = sfOrange.copy(alpha = 0.1f),
                heroIcon = {
                    Icon(
                        imageVector = Icons.Filled.Star,
                        contentDescription = null,
                        modifier = Modifier.size((18f * s).dp),
                        tint = sfOrange,
                    )
                },
                title = station.name,
                subtitle = subtitleDist,
                trailingChevron = false,
                expanded = true,
                // The drag handle goes on the three bars only, so a horizontal swipe on the rest
                // of the card still reaches the anchoredDraggable above.
                expandedModifier = cardModifier,
                onClick = contentClick,
            )
        }
    }
}

/**
 * The icon size is multiplied by the scale, and the path is defined on a 24 × 24 grid.
 */
@Composable
fun MapPinIcon(color: Color, size: Dp = 18.dp) {
    val s = LocalWeatherScale.current
    Canvas(modifier = Modifier.size(size * s)) {
        // 单一缩放系数 — 24 是基准坐标系 (viewBox 24×24)
        val k = this.size.width / 24f
        // A teardrop: rounded top around (12, 9), widest from x 5 to x 19, narrowing to a point at
        // (12, 22).
        val pin = Path().apply {
            moveTo(12f * k, 2f * k)
            cubicTo(8.13f * k, 2f * k, 5f * k, 5.13f * k, 5f * k, 9f * k)
            cubicTo(5f * k, 14.25f * k, 12f * k, 22f * k, 12f * k, 22f * k)
            cubicTo(12f * k, 22f * k, 19f * k, 14.25f * k, 19f * k, 9f * k)
            cubicTo(19f * k, 5.13f * k, 15.87f * k, 2f * k, 12f * k, 2f * k)
            close()
        }
        // 填充 (浅色)
        drawPath(pin, color.copy(alpha = 0.10f), style = Fill)
        // 描边
        drawPath(
            pin, color,
            style = Stroke(width = 1.6f * k, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        // 内小圆 (r=2.5) 描边 + 浅填充
        drawCircle(
            color = color.copy(alpha = 0.15f), radius = 2.5f * k,
            center = Offset(12f * k, 9f * k), style = Fill,
        )
        // The ring shares its centre (12, 9) with the pale dot beneath it.
        drawCircle(
            color = color, radius = 2.5f * k,
            center = Offset(12f * k, 9f * k),
            style = Stroke(width = 1.4f * k),
        )
    }
}

/**
 * 卡片语义: 驿站 / 电厂 / 港口.
 * 每行用对应 kind 的颜色区分图钉图标.
 */
@Composable
private fun NearbyLandmarkCard(
    landmark: NearbyLandmark,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used as an expression, this when must cover every LandmarkKind, so adding a kind will not
    // compile until it gets a colour.
    val accent = when (landmark.kind) {
        LandmarkKind.PORT        -> Color(0xFF147D94)
        LandmarkKind.POWER_PLANT -> Color(0xFFD92626)
        LandmarkKind.STATION     -> iOSBlue
    }
    // The chevron is shown only for stations.
    StationCard(
        containerColor  = accent.copy(alpha = 0.12f),
        heroIcon        = { MapPinIcon(accent, 18.dp) },
        title           = landmark.name,
        subtitle        = "${landmark.kindLabel} · ${landmark.distanceKm} 公里",
        trailingChevron = landmark.kind == LandmarkKind.STATION,  // 只驿站高亮
        onClick     = onClick,
        modifier    = modifier,
    )
}

@Composable
private fun AddMarkButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalWeatherScale.current
    // A pale blue at 28% alpha for the dashed outline, matching the blue text.
    val stroke = iOSBlue.copy(alpha = 0.28f)
    val corner = (16 * s).dp
    // 虚线边框: 淡蓝色 + 等长虚线
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(corner))
            .background(Color.White)
            .drawBehind {
                // Dashes and gaps are both 5 dp times the scale, converted to pixels inside the
                // draw scope.
                val pathEffect = PathEffect.dashPathEffect(
                    intervals = floatArrayOf(5f * s.dp.toPx(), 5f * s.dp.toPx()),
                    phase = 0f,
                )
                // The rounded rectangle uses the same corner radius as the clip above, so the
                // dashes follow the card's outline.
                drawRoundRect(
                    color     = stroke,
                    style     = Stroke(width = 1.5f * s.dp.toPx(), pathEffect = pathEffect),
                    cornerRadius = CornerRadius(corner.toPx(), corner.toPx()),
                )
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = (14 * s).dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is the only content. The vertical padding alone sets the button's height.
        Text(
            "添加收藏钓点",
            color = iOSBlue,
            fontSize = (15f * s).sp,
        )
    }
}

/**
 * The first matching branch wins, so order matters. "雷阵雨" hits the thunder branch before "雨". "多云"
 * gets its own icon before the plain "云" test. "晴转多云" matches "晴" first.
 */
private fun conditionEmojiFor(t: String): String = when {
    t.contains("雷") -> "🌧"
    t.contains("大雨") || t.contains("暴雨") -> "🌧"
    t.contains("雨")  -> "🌦"
    t.contains("雪")  -> "🌨"
    t.contains("雾") || t.contains("霾") -> "🌫"
    t.contains("晴")  -> "☀️"
    t.contains("多云") -> "⛅"
    t.contains("云")  -> "🌥"
    t.contains("阴")  -> "☁️"
    else -> "🌤"
}

// Picks an icon from keywords in the weather description. Every icon uses the one colour sfGold.
@Composable
private fun WeatherSymbol(text: String, iconSize: Dp) {
    LocalWeatherScale.current
    Canvas(Modifier.size(iconSize)) {
        val w = size.width; val h = size.height
        // Order decides mixed texts. "晴转多云" contains both "晴" and "云", so it gets the
        // cloud-and-sun glyph. "阴" alone matches nothing and falls to the plain cloud. "阴转雨"
        // reaches the rain branch.
        when {
            "雷" in text      -> drawBoltCloud(w, h)
            "晴" in text && "云" !in text -> drawSun(w, h)
            "晴" in text || "多云" in text || ("云" in text && "阴" !in text) -> drawCloudSun(w, h)
            "雪" in text      -> drawSnowCloud(w, h)
            "雨" in text      -> drawRainCloud(w, h)
            "雾" in text || "霾" in text -> drawFogCloud(w, h)
            else            -> drawCloud(w, h, w/2f, h*0.52f, w*0.46f, sfGold)
        }
    }
}

/**
 * A disc of radius 0.26w with eight rays at 45° steps, running from 1.35r to 1.82r. For w = 40, r
 * = 10.4 and the rays reach 18.9 px, inside the 20 px half-width.
 */
private fun DrawScope.drawSun(w: Float, h: Float) {
    val gold = sfGold; val cx = w/2f; val cy = h/2f; val r = w*0.26f
    drawCircle(gold, r, Offset(cx, cy))
    val rayIn  = r * 1.35f; val rayOut = r * 1.82f; val sw = w * 0.09f
    for (i in 0..7) {
        val a = i * PI.toFloat() / 4f
        drawLine(gold,
            Offset(cx + rayIn*cos(a).toFloat(),  cy + rayIn*sin(a).toFloat()),
            Offset(cx + rayOut*cos(a).toFloat(), cy + rayOut*sin(a).toFloat()),
            strokeWidth = sw, cap = StrokeCap.Round)
    }
}

/**
 * A smaller sun at the upper right. The cloud is drawn after it and covers its lower-left part.
 */
private fun DrawScope.drawCloudSun(w: Float, h: Float) {
    val gold = sfGold
    val scx = w*0.67f; val scy = h*0.30f; val r = w*0.18f
    drawCircle(gold, r, Offset(scx, scy))
    val ri = r*1.35f; val ro = r*1.72f
    for (i in 0..7) {
        val a = i * PI.toFloat() / 4f
        drawLine(gold,
            Offset(scx + ri*cos(a).toFloat(), scy + ri*sin(a).toFloat()),
            Offset(scx + ro*cos(a).toFloat(), scy + ro*sin(a).toFloat()),
            strokeWidth = w*0.07f, cap = StrokeCap.Round)
    }
    // The cloud's centre is left of and below the sun's, so the sun peeks out over its top-right.
    drawCloud(w, h, w*0.43f, h*0.65f, w*0.42f, gold)
}

/**
 * The cloud is raised to 40% of the height to leave room for the rain below.
 */
private fun DrawScope.drawRainCloud(w: Float, h: Float) {
    val gold = sfGold
    drawCloud(w, h, w/2f, h*0.40f, w*0.46f, gold)
    val sw = w * 0.09f
    for (i in 0..2) {
        // Three strokes at 25%, 50% and 75% of the width, each slanting 0.07w to the left as it
        // falls from 65% to 83% of the height.
        val x = w*0.25f + i*w*0.25f
        drawLine(gold, Offset(x, h*0.65f), Offset(x - w*0.07f, h*0.83f), sw, StrokeCap.Round)
    }
}

private fun DrawScope.drawSnowCloud(w: Float, h: Float) {
    val gold = sfGold
    drawCloud(w, h, w/2f, h*0.40f, w*0.46f, gold)
    // Three flakes at the same x positions as the raindrops, each made of three lines through its
    // centre at 0°, 60° and 120°, which gives six arms. The stroke width equals the arm radius.
    for (i in 0..2) {
        val x = w*0.25f + i*w*0.25f; val y = h*0.80f; val r = w*0.07f
        for (j in 0..2) {
            val a = j * PI.toFloat() / 3f
            drawLine(gold,
                Offset(x - r*cos(a).toFloat(), y - r*sin(a).toFloat()),
                Offset(x + r*cos(a).toFloat(), y + r*sin(a).toFloat()),
                strokeWidth = r, cap = StrokeCap.Round)
        }
    }
}

private fun DrawScope.drawFogCloud(w: Float, h: Float) {
    val gold = sfGold
    // The cloud sits higher here, at 36% of the height, to fit two fog bars beneath it.
    drawCloud(w, h, w/2f, h*0.36f, w*0.46f, gold)
    val sw = w*0.09f
    drawLine(gold, Offset(w*0.12f, h*0.65f), Offset(w*0.88f, h*0.65f), sw, StrokeCap.Round)
    // The lower bar is shorter than the upper one (22–78% against 12–88% of the width).
    drawLine(gold, Offset(w*0.22f, h*0.82f), Offset(w*0.78f, h*0.82f), sw, StrokeCap.Round)
}

private fun DrawScope.drawBoltCloud(w: Float, h: Float) {
    val gold = sfGold
    drawCloud(w, h, w/2f, h*0.38f, w*0.46f, gold)
    // A closed six-point polygon below the cloud, filled to form the bolt.
    val bolt = Path().apply {
        moveTo(w*0.54f, h*0.58f); lineTo(w*0.36f, h*0.78f); lineTo(w*0.50f, h*0.78f)
        lineTo(w*0.44f, h*0.96f); lineTo(w*0.66f, h*0.72f); lineTo(w*0.52f, h*0.72f)
        close()
    }
    drawPath(bolt, gold)
}

private fun DrawScope.drawCloud(
    w: Float, h: Float,
    cx: Float, cy: Float, scale: Float,
    color: Color
) {
    // Three circles: a large one right of centre, a medium one to the left and a small one on top.
    // All offsets and radii are fractions of the scale argument.
    val mR = scale * 0.37f; val mC = Offset(cx + scale*0.13f, cy + scale*0.04f)
    val lR = scale * 0.27f; val lC = Offset(cx - scale*0.18f, cy + scale*0.08f)
    val sR = scale * 0.23f; val sC = Offset(cx + scale*0.01f, cy - scale*0.14f)
    val bl = cx - scale*0.44f
    // bb is the lowest circle bottom, cy + 0.41·scale, which comes from the large circle. bt is
    // the topmost of the trimmed circle tops and the small circle's centre, which works out to cy
    // − 0.14·scale.
    val bb = maxOf(mC.y + mR, lC.y + lR)
    val bt = minOf(mC.y - mR*0.30f, lC.y - lR*0.30f, sC.y)
    drawCircle(color, mR, mC)
    drawCircle(color, lR, lC)
    drawCircle(color, sR, sC)
    // The rectangle fills the gaps between the circles and flattens the base. Its top is bt +
    // 0.08·scale and its bottom is bb + 0.02·scale. It spans from cx − 0.44·scale to cx +
    // 0.46·scale.
    drawRect(color, Offset(bl, bt + scale*0.08f), Size(scale*0.90f, bb - bt - scale*0.06f))
}
