package com.peldatec.app.ui.home

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.R
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.service.FeedbackBadgeService
import com.peldatec.app.ui.theme.LocalStrings
import com.peldatec.app.ui.theme.LocalWeatherScale
import sh.calvin.reorderable.rememberReorderableLazyListState

private val BgColor = Color(0xFFFAFAFA)
internal val iOSBlue = Color(0xFF007AFF)
internal val sfSkyBlue = Color(0xFF32ADE6)
private val sfOrange = Color(0xFFFF9500)
private val sfGold = Color(0xFFFFCC00)

@Composable
fun HomeScreen(
    onStationClick: (TideStation) -> Unit,
    onProfileClick: () -> Unit,
    onVipClick: () -> Unit,
    onMoreClick: () -> Unit = {},
    model: HomeViewModel = hiltViewModel()
) {
    // Scale factor for sizes on this screen. For example, an icon of 22 * s with s = 1.5 is drawn
    // at 33dp.
    val s = LocalWeatherScale.current
    val favorites by model.favorites.collectAsState()
    val nearbyLandmarks by model.nearbyLandmarks.collectAsState()
    val weather by model.weather.collectAsState()
    val cityName by model.locationService.cityName.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val isVip by model.isVip.collectAsState()
    model.searchQuery.collectAsState()
    model.searchResults.collectAsState()
    val fishingMarks by model.fishingMarks.collectAsState()

    // Starts as true and is passed down so the content can toggle its own visibility state.
    val visible = remember { mutableStateOf(true) }
    val listState = rememberLazyListState()
    // Drag callbacks report item keys rather than indices, so each key is looked up as a station
    // id in the current favorites list.
    val reorderableLazyListState = rememberReorderableLazyListState(listState) { from, to ->
        val fromIndex = favorites.indexOfFirst { it.id == from.key }
        val toIndex = favorites.indexOfFirst { it.id == to.key }
        // A key that matches no favorite gives -1 and the move is dropped, so only moves between
        // two favorites reach the view model.
        if (fromIndex >= 0 && toIndex >= 0) {
            model.reorderFavorites(fromIndex, toIndex)
        }
    }

    // Obtained through hiltViewModel with no explicit owner, so it is scoped to the same owner as
    // the home view model and shares its lifetime.
    val modelFeedback = hiltViewModel<FeedbackBadgeService>()
    val unreadCount by modelFeedback.unreadCount.collectAsState()

    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Location permission request; the result is handled by homeScreenPermissionResult.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> homeScreenPermissionResult(model, scope, snackbarHostState, granted) }

    // Runs once when HomeScreen enters composition, not on recomposition. The badge count is
    // refreshed first, so it updates even if location permission is still pending.
    LaunchedEffect(Unit) {
        modelFeedback.refresh()
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Location and weather are requested only once the permission is already held. Otherwise
        // the system dialog is shown and homeScreenPermissionResult handles the outcome.
        if (granted) {
            model.locationService.requestLocation()
            model.loadWeatherIfNeeded()
        } else {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    Scaffold(
        topBar = {
            androidx.compose.foundation.layout.Column {
                CenterAlignedTopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy((6 * s).dp)) {
                            Icon(
                                painter = painterResource(R.drawable.ic_wave),
                                contentDescription = "StudyScopeHiDE",
                                modifier = Modifier.size((22 * s).dp),
                                tint = Color.Unspecified
                            )
                            androidx.compose.material3.Text("StudyScopeHiDE", fontWeight = FontWeight.Bold, fontSize = s.sp)
                        }
                    },
                    navigationIcon = {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy((8 * s).dp)) {
                            // The badge is drawn only when there are unread items. A count of zero
                            // shows the plain icon.
                            BadgedBox(badge = { if (unreadCount > 0) Badge { Text("$unreadCount", style = MaterialTheme.typography.labelSmall) } }) {
                                IconButton(onClick = onProfileClick) {
                                    Icon(Icons.Filled.Person, LocalStrings.current.profile, Modifier.size((22 * s).dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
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
            listState = listState,
            isVip = isVip,
            onVipClick = onVipClick,
            weather = weather,
            cityName = cityName,
            favorites = favorites,
            reorderableLazyListState = reorderableLazyListState,
            model = model,
            onStationClick = onStationClick,
            fishingMarks = fishingMarks,
            onMoreClick = onMoreClick,
            nearbyLandmarks = nearbyLandmarks,
            isLoading = isLoading,
            visible = visible,
            innerPadding = innerPadding
        )
    }
}
