/*
 * Routes the app between its screens by rendering one screen composable, chosen from the
 * AppViewModel's current Screen value. Each screen's callbacks call back into AppViewModel:
 * navigate, back, or an open method that also receives the chosen station, ticket id or station
 * id. The recomposition that follows swaps the rendered screen. HomeViewModel is used across
 * branches: its login request flag drives a redirect to the login screen, and both login screens
 * commit its pending mark on success.
 */
package com.peldatec.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.ui.AppViewModel
import com.peldatec.app.ui.Screen
import com.peldatec.app.ui.detail.DetailScreen
import com.peldatec.app.ui.feedback.FeedbackScreen
import com.peldatec.app.ui.feedback.FeedbackViewModel
import com.peldatec.app.ui.feedback.TicketDetailScreen
import com.peldatec.app.ui.home.HomeScreen
import com.peldatec.app.ui.home.HomeViewModel
import com.peldatec.app.ui.home.MapPickerScreen
import com.peldatec.app.ui.profile.AccountLoginScreen
import com.peldatec.app.ui.profile.AppSettingsScreen
import com.peldatec.app.ui.profile.LoginScreen
import com.peldatec.app.ui.profile.OfflineMapSettingsScreen
import com.peldatec.app.ui.profile.ProfileScreen
import com.peldatec.app.ui.satellite.SatelliteHistoryScreen
import com.peldatec.app.ui.vip.VipScreen

@Composable
fun AppNavigation(
    model: AppViewModel = hiltViewModel()
) {
    // Each flow is collected as Compose state, so a change in screen or selection recomposes this
    // function and re-evaluates the when below.
    val screen by model.screen.collectAsState()
    val selectedStation by model.selectedStation.collectAsState()
    val selectedTicketId by model.selectedTicketId.collectAsState()

    val homeViewModel: HomeViewModel = hiltViewModel()
    val showMarkLogin by homeViewModel.showMarkLogin.collectAsState()

    // Marking a station requires a login: send the user to the login screen
    LaunchedEffect(showMarkLogin) {
        if (showMarkLogin) {
            // The flag is reset before navigating so the effect's key returns to false. If it
            // stayed true, a later login request would not change the key and the effect would not
            // run again.
            homeViewModel.dismissMarkLogin()
            model.navigate(Screen.LOGIN)
        }
    }

    // Only the branch for the current screen is composed. When the screen changes, the other
    // branches leave composition along with any state they collected there.
    when (screen) {
        Screen.HOME -> {
            HomeScreen(
                onStationSelected = { station -> model.openDetail(station) },
                onProfile = { model.navigate(Screen.PROFILE) },
                onVip = { model.navigate(Screen.VIP) },
                onMapPicker = { model.navigate(Screen.MAP_PICKER) }
            )
        }
        Screen.DETAIL -> {
            // Without a selected station there is nothing to show, so go back
            selectedStation?.let { station ->
                DetailScreen(
                    station = station,
                    onBack = { model.back() },
                    onVip = { model.navigate(Screen.VIP) },
                    onSatellite = { stationId -> model.openSatelliteHistory(stationId) }
                )
            } ?: run {
                // If the detail screen is reached with no station stored, back is called during
                // composition and nothing is rendered.
                model.back()
            }
        }
        Screen.PROFILE -> {
            ProfileScreen(
                onBack = { model.back() },
                onLogin = { model.navigate(Screen.LOGIN) },
                onVip = { model.navigate(Screen.VIP) },
                onFeedback = { model.openFeedback() },
                onOfflineMap = { model.openOfflineMapSettings() },
                onAppSettings = { model.openAppSettings() }
            )
        }
        Screen.OFFLINE_MAP_SETTINGS -> {
            OfflineMapSettingsScreen(onBack = { model.back() })
        }
        Screen.APP_SETTINGS -> {
            AppSettingsScreen(onBack = { model.back() })
        }
        Screen.VIP -> {
            VipScreen(onBack = { model.back() })
        }
        Screen.ACCOUNT_LOGIN -> {
            // On success the pending mark from HomeViewModel is committed before
            // navigateAfterLogin moves away, the same order as in the LOGIN branch.
            AccountLoginScreen(
                onBack = { model.back() },
                onSuccess = {
                    homeViewModel.commitPendingMark()
                    model.navigateAfterLogin()
                }
            )
        }
        Screen.LOGIN -> {
            LoginScreen(
                onBack = { model.back() },
                onSuccess = {
                    homeViewModel.commitPendingMark()
                    model.navigateAfterLogin()
                },
                onAccountLogin = { model.navigate(Screen.ACCOUNT_LOGIN) }
            )
        }
        Screen.FEEDBACK -> {
            FeedbackScreen(
                onBack = { model.back() },
                onTicketDetail = { ticket -> model.openTicketDetail(ticket.id) }
            )
        }
        Screen.TICKET_DETAIL -> {
            // The ticket id comes from openTicketDetail, called from the FEEDBACK branch. A null
            // id falls back through back(), as in DETAIL.
            selectedTicketId?.let { ticketId ->
                val fvm: FeedbackViewModel = hiltViewModel()
                TicketDetailScreen(
                    ticketId = ticketId,
                    onBack = { model.back() },
                    viewModel = fvm
                )
            } ?: run {
                model.back()
            }
        }
        Screen.SATELLITE_HISTORY -> {
            // This state is collected inside the branch, so satelliteStationId is observed only
            // while the satellite history screen is shown.
            val satelliteStationId by model.satelliteStationId.collectAsState()
            satelliteStationId?.let { stationId ->
                SatelliteHistoryScreen(
                    stationId = stationId,
                    onBack = { model.back() }
                )
            } ?: run {
                model.back()
            }
        }
        Screen.MAP_PICKER -> {
            // The picker leads into the same detail flow as HomeScreen, calling openDetail with
            // the picked station.
            MapPickerScreen(
                onBack = { model.back() },
                onDetail = { station -> model.openDetail(station) }
            )
        }
    }
}
