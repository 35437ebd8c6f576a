/*
 * Drives the map picker with one TextureMapView, held in a one-slot array, and Compose state
 * holders created in MapPickerScreen. Small classes read and write those holders from outside the
 * composition. The AndroidView factory creates the view, fills the slot and installs the camera
 * and marker listeners. The update block redraws every marker with its data item attached, and the
 * marker listener casts that item back to pick a mark, port or coastal feature.
 * MapPickerCameraListener records the map centre that the add dialog uses. The lifecycle observer
 * and MapPickerDisposable forward resume and pause to the view and destroy it on leaving, emptying
 * the slot that the search results also read.
 */
package com.peldatec.app.ui.home

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.peldatec.app.AmapInit
import com.peldatec.app.data.model.CoastalFeature
import com.peldatec.app.data.model.FishingMark
import com.peldatec.app.data.model.PortInfo
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.data.model.coastalFeatures
import com.peldatec.app.ui.components.SfIconChevronLeft
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary

/** 地图选点主色 */
internal val MapBlue = Color(0xFF007AFF)

/**
 * 地图选点: search the stations, fly to one and open its detail, add a fishing mark at the map
 * centre; a tap on a marker picks a port, a coastal power plant or one of the user's marks (which
 * can be renamed). Every dp and sp is multiplied by s.
 */
@Composable
fun MapPickerScreen(
    onBack: () -> Unit,
    onDetail: (TideStation) -> Unit,
    model: HomeViewModel = hiltViewModel()
) {
    // The screen scale factor, passed on to every helper below so their sizes match the screen's.
    val s = LocalWeatherScale.current
    val searchResults by model.searchResults.collectAsState()
    val fishingMarks by model.fishingMarks.collectAsState()
    val loadedPorts by model.loadedPorts.collectAsState()
    val keyboard = LocalSoftwareKeyboardController.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A one-slot holder shared by the view factory, the lifecycle observer and the camera moves.
    val mapViewHolder = remember { arrayOfNulls<TextureMapView>(1) }
    val searchTextState = remember { mutableStateOf("") }
    val showResultsState = remember { mutableStateOf(false) }
    val selectedStationState = remember { mutableStateOf<TideStation?>(null) }
    val selectedMarkState = remember { mutableStateOf<FishingMark?>(null) }
    val selectedFeatureState = remember { mutableStateOf<CoastalFeature?>(null) }
    val selectedPortState = remember { mutableStateOf<PortInfo?>(null) }
    // The centre coordinates stay 0.0 until MapPickerCameraListener's first onCameraChangeFinish
    // writes them; the add dialog builds the new mark from whatever they hold at confirm time.
    val centerLatState = remember { mutableDoubleStateOf(0.0) }
    val centerLonState = remember { mutableDoubleStateOf(0.0) }
    var showAddDialog by remember { mutableStateOf(false) }
    val nameState = remember { mutableStateOf("") }
    // A non-null value both opens the rename dialog and names the mark it renames.
    var renamingMark by remember { mutableStateOf<FishingMark?>(null) }
    val renameState = remember { mutableStateOf("") }

    // Fills loadedPorts, which the map's update block turns into green markers.
    LaunchedEffect(Unit) { model.loadPortsIfNeeded() }

    // The map view follows the screen's resume and pause; leaving the picker removes the observer
    // and destroys the view.
    DisposableEffect(lifecycleOwner) {
        val observer = mapViewLifecycleObserver(mapViewHolder)
        lifecycleOwner.lifecycle.addObserver(observer)
        // Compose calls dispose on this result when the picker leaves the composition or
        // lifecycleOwner changes.
        MapPickerDisposable(lifecycleOwner, observer, mapViewHolder)
    }

    Box(Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                // The AMap privacy calls must come before the first map view is created.
                AmapInit.ensureInitialized(ctx.applicationContext as Application, model.privacyConsented)
                TextureMapView(ctx).also { mv ->
                    mv.onCreate(null)
                    // The slot is filled before the resume check, so the lifecycle observer can
                    // forward later events to this view.
                    mapViewHolder[0] = mv
                    // The observer ignores events that come before the view exists, so a screen
                    // that is already resumed when the view is created would never see ON_RESUME;
                    // this call covers that case.
                    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mv.onResume()
                    mv.map.setOnCameraChangeListener(
                        MapPickerCameraListener(
                            selectedStationState, selectedMarkState, selectedFeatureState, selectedPortState,
                            centerLatState, centerLonState
                        )
                    )
                    // A tap on a marker picks what it stands for and leaves the camera where it is.
                    mv.map.setOnMarkerClickListener { marker ->
                        selectedStationState.value = null
                        // Each marker's object is set in the update block to a FishingMark,
                        // PortInfo or CoastalFeature, so at most one of these three casts succeeds
                        // and the other two picks become null.
                        selectedMarkState.value = marker.`object` as? FishingMark
                        selectedPortState.value = marker.`object` as? PortInfo
                        selectedFeatureState.value = marker.`object` as? CoastalFeature
                        true
                    }
                    // Starts at the current position when there is one. The listener stores the
                    // centre, where a new mark is placed.
                    val loc = model.locationService.location.value
                    // Without a fix, the map keeps its current target and only the zoom changes,
                    // to 12.
                    val target = if (loc != null) LatLng(loc.latitude, loc.longitude) else mv.map.cameraPosition.target
                    mv.map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 12f))
                }
            },
            update = { mv ->
                // One marker per fishing mark, port and coastal power plant, redrawn when the marks
                // or the ports change.
                mv.map.clear()
                fishingMarks.forEach {
                    // The mark itself is stored on its marker so the marker click listener can
                    // cast it back; the update block clears and rebuilds all markers each time it
                    // runs, so none pile up.
                    mv.map.addMarker(MarkerOptions().position(LatLng(it.latitude, it.longitude))).`object` = it
                }
                loadedPorts.forEach {
                    // Ports are green and coastal features orange, while fishing marks keep the
                    // default marker colour.
                    mv.map.addMarker(MarkerOptions().position(LatLng(it.lat, it.lon))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))).`object` = it
                }
                coastalFeatures.forEach {
                    mv.map.addMarker(MarkerOptions().position(LatLng(it.latitude, it.longitude))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))).`object` = it
                }
            }
        )

        // The pin's tip stands on the map centre.
        Box(Modifier.align(Alignment.Center).padding(bottom = 32.dp * s)) {
            MapPinIcon(MapBlue, 32.dp)
        }

        // ── search bar + results ──
        Column(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().background(Color.White).statusBarsPadding()
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp * s, end = 12.dp * s, top = 6.dp * s, bottom = 6.dp * s),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    SfIconChevronLeft(MapBlue, Modifier.size(18.dp * s), 18.dp * s)
                }
                // Each keystroke updates the local text, sends the query to the model and reopens
                // the results list, even after a result was picked.
                BasicTextField(
                    value = searchTextState.value,
                    onValueChange = {
                        searchTextState.value = it
                        model.setSearchQuery(it)
                        showResultsState.value = true
                    },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    textStyle = TextStyle(color = TideTextPrimary, fontSize = (15f * s).sp),
                    decorationBox = { inner ->
                        Box(
                            Modifier.fillMaxWidth()
                                .background(Color(0xFFF2F2F7), RoundedCornerShape(10.dp * s))
                                .padding(horizontal = 12.dp * s, vertical = 10.dp * s)
                        ) {
                            // The placeholder is drawn under the input only while the field is
                            // empty.
                            if (searchTextState.value.isEmpty()) {
                                Text("搜索潮汐站", color = TideTextSecondary, fontSize = (15f * s).sp)
                            }
                            inner()
                        }
                    }
                )
            }
            // The list opens on typing and closes when a result is picked, in
            // MapPickerResultsContent.
            if (showResultsState.value) {
                // invoke is a ColumnScope extension declared inside MapPickerResultsContent, so it
                // needs two receivers: `with` supplies the class instance and the enclosing Column
                // supplies the ColumnScope.
                with(
                    MapPickerResultsContent(
                        s, searchResults, keyboard, mapViewHolder, selectedStationState, selectedMarkState,
                        searchTextState, showResultsState
                    )
                ) { invoke() }
            }
        }

        // ── the picked station, mark, port or power plant, add button ──
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(14.dp * s),
            verticalArrangement = Arrangement.spacedBy(10.dp * s)
        ) {
            // Each card shows while its own state is non-null; only the station card opens the
            // detail screen.
            selectedStationState.value?.let { station ->
                PickedCard(s, station.name, station.region, "查看详情") { onDetail(station) }
            }
            selectedMarkState.value?.let { mark ->
                PickedCard(s, mark.name, "%.4f, %.4f".format(mark.latitude, mark.longitude), "重命名") {
                    // The rename field starts from the mark's current name, then setting
                    // renamingMark opens the dialog.
                    renameState.value = mark.name
                    renamingMark = mark
                }
            }
            selectedPortState.value?.let { port ->
                PickedCard(s, port.name, port.province?.takeIf { it.isNotBlank() } ?: "%.4f, %.4f".format(port.lat, port.lon))
            }
            selectedFeatureState.value?.let { feature ->
                PickedCard(s, feature.name, "%.4f, %.4f".format(feature.latitude, feature.longitude))
            }
            // The add dialog always opens with an empty name; the mark's position comes from the
            // centre states when the dialog is confirmed.
            Button(
                onClick = {
                    nameState.value = ""
                    showAddDialog = true
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp * s),
                colors = ButtonDefaults.buttonColors(containerColor = MapBlue)
            ) {
                Text("在地图中心添加钓点", color = Color.White, fontSize = (15f * s).sp)
            }
        }
    }

    // Confirm stays disabled for a blank name, and the saved name is trimmed, so "  礁石 " becomes
    // "礁石".
    if (showAddDialog) {
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            title = { Text("添加钓点") },
            text = {
                BasicTextField(
                    value = nameState.value,
                    onValueChange = { nameState.value = it },
                    singleLine = true,
                    textStyle = TextStyle(color = TideTextPrimary, fontSize = (16f * s).sp),
                    decorationBox = MarkNameDialogBox(s, nameState)
                )
            },
            confirmButton = {
                TextButton(
                    enabled = nameState.value.isNotBlank(),
                    onClick = {
                        showAddDialog = false
                        // Without a login, a third mark is held by the repository and a login is
                        // asked for; it is saved once the login succeeds.
                        model.addFishingMark(
                            FishingMark(
                                name = nameState.value.trim(),
                                latitude = centerLatState.doubleValue,
                                longitude = centerLonState.doubleValue
                            )
                        )
                    }
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showAddDialog = false }) { Text("取消") } }
        )
    }

    // After renaming, selectedMarkState is replaced with a renamed copy because the card reads
    // that state, not fishingMarks. Without the copy, the card would keep the old name.
    renamingMark?.let { mark ->
        AlertDialog(
            onDismissRequest = { renamingMark = null },
            title = { Text("重命名钓点") },
            text = {
                BasicTextField(
                    value = renameState.value,
                    onValueChange = { renameState.value = it },
                    singleLine = true,
                    textStyle = TextStyle(color = TideTextPrimary, fontSize = (16f * s).sp),
                    decorationBox = RenameMarkDialogBox(s, renameState)
                )
            },
            confirmButton = {
                TextButton(
                    enabled = renameState.value.isNotBlank(),
                    onClick = {
                        model.renameFishingMark(mark, renameState.value.trim())
                        selectedMarkState.value = mark.copy(name = renameState.value.trim())
                        renamingMark = null
                    }
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { renamingMark = null }) { Text("取消") } }
        )
    }
}

/** The card of the picked place: name, one line below it and, for a station or mark, one action. */
@Composable
private fun PickedCard(s: Float, title: String, subtitle: String, action: String? = null, onAction: () -> Unit = {}) {
    // Port and feature cards pass no action, so they get no button, and onAction falls back to a
    // no-op.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(16.dp * s))
            .padding(horizontal = 16.dp * s, vertical = 12.dp * s),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = TideTextPrimary, fontSize = (17f * s).sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = TideTextSecondary, fontSize = (13f * s).sp)
        }
        // Only callers that pass an action label get the text button.
        if (action != null) TextButton(onClick = onAction) {
            Text(action, color = MapBlue, fontSize = (15f * s).sp)
        }
    }
}

/**
 * Renders the search results. It receives the screen's state holders so a tap can set the pick,
 * the text and the list visibility directly.
 */
class MapPickerResultsContent(
    
    private val s: Float,
    
    private val searchResults: List<TideStation>,
    private val keyboard: SoftwareKeyboardController?,
    private val mapViewHolder: Array<TextureMapView?>,
    private val selectedStationState: MutableState<TideStation?>,
    private val selectedMarkState: MutableState<FishingMark?>,
    private val searchTextState: MutableState<String>,
    private val showResultsState: MutableState<Boolean>
    
) {@Composable
    operator fun ColumnScope.invoke() {
        // The list is capped at 280dp times s and scrolls beyond that.
        LazyColumn(modifier = Modifier.heightIn(max = 280.dp * s)) {
            items(searchResults) { station ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The tap hides the keyboard, writes the station name into the field,
                            // closes the list, picks the station and drops any picked mark.
                            keyboard?.hide()
                            searchTextState.value = station.name
                            showResultsState.value = false
                            selectedStationState.value = station
                            selectedMarkState.value = null
                            // Animate camera to station
                            mapViewHolder[0]?.map?.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(station.latitude, station.longitude), 13f
                                )
                            )
                        }
                        .padding(horizontal = 16.dp * s, vertical = 12.dp * s),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp * s)
                ) {
                    Icon(Icons.Filled.LocationOn, null, Modifier.size(18.dp * s), tint = MapBlue)
                    Text(station.name, modifier = Modifier.weight(1f), fontSize = (15f * s).sp)
                    Text(station.region, fontSize = (12f * s).sp, color = TideTextSecondary)
                }
                // The 44dp inset lines the divider up with the station name: 16 row padding plus
                // the 18 icon plus 10 spacing.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 44.dp * s),
                    thickness = 0.5f.dp * s,
                    color = Color.Black.copy(alpha = 0.07f)
                )
            }
        }
    }
}

/**
 * Listens for camera moves to record the map centre and decide whether the current picks survive
 * the move.
 */
class MapPickerCameraListener(
    private val selectedStationState: MutableState<TideStation?>,
    private val selectedMarkState: MutableState<FishingMark?>,
    private val selectedFeatureState: MutableState<CoastalFeature?>,
    private val selectedPortState: MutableState<PortInfo?>,
    private val centerLatState: MutableDoubleState,
    private val centerLonState: MutableDoubleState
) : AMap.OnCameraChangeListener {
    override fun onCameraChangeFinish(pos: CameraPosition?) {
        // A null position leaves both the centre and the picks unchanged.
        if (pos == null) return
        centerLatState.doubleValue = pos.target.latitude
        centerLonState.doubleValue = pos.target.longitude
        // A move that comes to rest on the picked station or mark (the map flown to a pick) keeps
        // the pick; only a move away from it clears the selections.
        val picked = selectedStationState.value ?: selectedMarkState.value?.toStation()
        // A flight to a search result or to a mark ends on its exact coordinates, so the distance
        // is about 0 and the pick stays; a drag that ends, say, 50 m away clears all four picks.
        if (picked != null && picked.distanceMeters(pos.target.latitude, pos.target.longitude) < 1.0) return
        selectedStationState.value = null
        selectedMarkState.value = null
        selectedFeatureState.value = null
        selectedPortState.value = null
    }

    /**
     * Intermediate frames are ignored; only the resting position is used.
     */
    override fun onCameraChange(pos: CameraPosition?) {}
}

/** Resumes and pauses the held map view with the screen; events before the view exists are ignored. */
internal fun mapViewLifecycleObserver(mapViewHolder: Array<out MapView?>) = LifecycleEventObserver { _, event ->
    val mv = mapViewHolder[0] ?: return@LifecycleEventObserver
    // Only resume and pause are forwarded here; MapPickerDisposable destroys the view.
    when (event) {
        Lifecycle.Event.ON_RESUME -> mv.onResume()
        Lifecycle.Event.ON_PAUSE -> mv.onPause()
        else -> {}
    }
}

/**
 * 离开地图选点时移除生命周期观察者，并销毁持有的 mapView。
 */
class MapPickerDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapViewHolder: Array<TextureMapView?>,
) : DisposableEffectResult {
    /**
     * Removing the observer first keeps later lifecycle events from reaching the destroyed view.
     * Emptying the slot makes the observer and the result taps skip the view from then on.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapViewHolder[0]?.onDestroy()
        mapViewHolder[0] = null
    }
}

/** 钓点名称弹窗输入框底，内容为空时显示占位「请输入钓点名称」 */
internal fun MarkNameDialogBox(
    s: Float,
    nameState: MutableState<String>,
): @Composable (@Composable () -> Unit) -> Unit = { inner ->
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF2F2F7), RoundedCornerShape(10.dp * s))
            .padding(horizontal = 12.dp * s, vertical = 10.dp * s),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder shows only while the name is empty; inner() draws the text field on top
        // of the same box.
        if (nameState.value.isEmpty()) {
            Text(
                text = "请输入钓点名称",
                color = TideTextSecondary,
                fontSize = (16f * s).sp,
            )
        }
        inner()
    }
}

/** 重命名弹窗输入框底（样式同「钓点名称」），占位为「请输入钓点名称」 */
internal fun RenameMarkDialogBox(
    s: Float,
    nameState: MutableState<String>,
): @Composable (@Composable () -> Unit) -> Unit = { inner ->
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF2F2F7), RoundedCornerShape(10.dp * s))
            .padding(horizontal = 12.dp * s, vertical = 10.dp * s),
        contentAlignment = Alignment.TopStart,
    ) {
        // Reads renameState, which starts as the mark's current name, so the placeholder appears
        // only after the user deletes the whole name.
        if (nameState.value.isEmpty()) {
            Text(
                text = "请输入钓点名称",
                color = TideTextSecondary,
                fontSize = (16f * s).sp,
            )
        }
        inner()
    }
}

/**
 * Turns a key selector over items into a function from index to key.
 */
class MapPickerItemKey(
    
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
    
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; null items are passed to key
     * unchanged.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
