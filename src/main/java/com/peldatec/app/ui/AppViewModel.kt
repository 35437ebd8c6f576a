/*
 * Keeps in-app navigation state as StateFlows: the current screen, plus the station, satellite
 * station id and ticket id that some screens read. Each open method stores its selection before
 * pushing, so observers see the data in place when the screen changes. push saves the outgoing
 * screen on a private back stack and back pops it. navigateAfterLogin prunes login entries and
 * shows PROFILE without pushing.
 */
package com.peldatec.app.ui

import androidx.lifecycle.ViewModel
import com.peldatec.app.data.model.TideStation
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class AppViewModel @Inject constructor() : ViewModel() {

    private val _screen = MutableStateFlow(Screen.HOME)
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    private val _selectedStation = MutableStateFlow<TideStation?>(null)
    val selectedStation: StateFlow<TideStation?> = _selectedStation.asStateFlow()

    private val _satelliteStationId = MutableStateFlow<String?>(null)
    val satelliteStationId: StateFlow<String?> = _satelliteStationId.asStateFlow()

    private val _selectedTicketId = MutableStateFlow<Int?>(null)
    val selectedTicketId: StateFlow<Int?> = _selectedTicketId.asStateFlow()

    /**
     * Plain deque, changed only through this class; its last element is the screen back returns
     * to.
     */
    private val backStack = ArrayDeque<Screen>()

    private fun push(next: Screen) {
        backStack.addLast(_screen.value)
        _screen.value = next
    }

    /**
     * With an empty stack this falls back to HOME, so calling back on HOME again stays on HOME.
     */
    fun back() {
        _screen.value = backStack.removeLastOrNull() ?: Screen.HOME
    }

    fun openDetail(station: TideStation) {
        // Selections are never cleared, so going back leaves the last station in place.
        _selectedStation.value = station
        push(Screen.DETAIL)
    }

    fun openFeedback() = push(Screen.FEEDBACK)

    fun openTicketDetail(ticketId: Int) {
        _selectedTicketId.value = ticketId
        push(Screen.TICKET_DETAIL)
    }

    fun navigate(screen: Screen) = push(screen)

    fun navigateAfterLogin() {
        // Removes every login entry at any depth. For example, stack [HOME, PROFILE, LOGIN] with
        // ACCOUNT_LOGIN current becomes [HOME], and back from PROFILE then returns to HOME.
        backStack.removeAll { it in setOf(Screen.LOGIN, Screen.ACCOUNT_LOGIN) }
        // A login opened from PROFILE leaves that PROFILE below: it is the screen being replaced.
        if (backStack.lastOrNull() == Screen.PROFILE) backStack.removeLast()
        _screen.value = Screen.PROFILE
    }

    fun openSatelliteHistory(stationId: String) {
        _satelliteStationId.value = stationId
        push(Screen.SATELLITE_HISTORY)
    }

    fun openOfflineMapSettings() {
        push(Screen.OFFLINE_MAP_SETTINGS)
    }

    fun openAppSettings() {
        push(Screen.APP_SETTINGS)
    }
}
