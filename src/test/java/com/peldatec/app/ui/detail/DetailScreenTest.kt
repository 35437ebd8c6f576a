/*
 * Checks the detail screen as a whole through AppViewModel and DetailViewModel, both taken from
 * the activity by the DetailTest helpers. Stations are entered from a home favourite card or
 * through open(), with the main clock stopped so the screen's animations never block a wait; each
 * wait steps frames itself. Assertions read both the shown text and the view models: the loaded
 * date, the current screen, the satellite station id, and the map SDK's privacy flag.
 */
package com.peldatec.app.ui.detail

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.amap.api.maps.MapsInitializer
import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The screen around the panes: entry and load, the tab bar, the 潮流 tab, a failed load. */
class DetailScreenTest : DetailTest() {

    @Test fun aFavouriteCardOnHomeOpensItsStationOnToday() {
        val s = station()
        rule.runOnUiThread { app.appRepo.toggleFavorite(s) }
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(s.name))
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText(s.name).performClick()
        waitText("今日潮差")
        assertEquals(s, vm.station.value)
        assertEquals(dataDate(0), vm.tideData.value?.date)
        shows("今天，${md(0)}")
    }

    @Test fun theMapSdkHearsAPrivacyAgreementGivenAfterItsFirstUse() {
        open()
        assertFalse(MapsInitializer.privacyAgreed)
        rule.runOnUiThread { appVm.back() }
        waitUntil { !has("今日潮差") }
        // Consent is stored only while the detail is closed, so the second open has to carry it to
        // MapsInitializer.
        PrefsManager(app).privacyConsented = true
        open()
        assertTrue(MapsInitializer.privacyAgreed)
    }

    @Test fun theTabsSwitchPanes() {
        open()
        tab("天气")
        waitText("逐时天气")
        assertFalse(has("今日潮差"))
        tab("走势")
        waitText("潮汐走势")
        tab("日历")
        waitText("潮汐日历表")
        tab("潮汐")
        waitText("今日潮差")
    }

    @Test fun theFlowTabOpensTheSatelliteHistoryOfTheStationsTiles() {
        val s = open()
        tab("潮流")
        waitScreen(Screen.SATELLITE_HISTORY)
        // The history is asked for under the station id with a gs_ prefix, so station id 12 gives
        // gs_12.
        assertEquals("gs_${s.id}", appVm.satelliteStationId.value)
    }

    @Test fun aFailedLoadIsRetried() {
        val s = station()
        // An unreadable cached day makes the repository answer no tide.
        val prefs = PrefsManager(app)
        // Latitude, longitude and the Shanghai data date are joined by underscores, the key the
        // repository reads the cached day from.
        val key = "td_${s.latitude}_${s.longitude}_${dataDate(0)}"
        prefs.setCachedJson(key, "{")
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { appVm.openDetail(s) }
        waitText("数据加载失败")
        prefs.removeCachedJson(key)
        rule.onNodeWithText("点击重试").performClick()
        waitText("今日潮差")
        assertEquals(dataDate(0), vm.tideData.value?.date)
    }
}
