/*
 * Exercises the tide pane by comparing what is drawn with what DetailViewModel holds: peak and
 * current points, sun and moon times, solunar windows, hourly fish scores and weather. Most tests
 * open a station with the clock stopped and step it by hand. Date tests go through the picker
 * opened from the today header, with the pickable days set by VIP status. One test builds its own
 * DetailViewModel over a slowed api to check that late answers are dropped. The wind test moves
 * the map and follows the saved wind point across reopenings.
 */
package com.peldatec.app.ui.detail

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.peldatec.app.TestGraph
import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.data.model.TideResponse
import com.peldatec.app.data.remote.TideApi
import com.peldatec.app.data.repository.TideApiRepository_Factory
import com.peldatec.app.mapView
import com.peldatec.app.waitFor
import com.peldatec.app.ui.Screen
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The tide pane: ring, metrics and curve, high and low cards, the date picker, sun and moon, fish, wind. */
class TidePaneTest : DetailTest() {

    private fun openPicker() {
        rule.onNodeWithText("今天，${md(0)}").performClick()
        advance()
    }

    /**
     * Only nodes that both show the day of month and take a click count, so a day the picker draws
     * but does not offer gives zero.
     */
    private fun pickable(offset: Int) = rule.onAllNodes(hasText(dayOfMonth(offset)) and hasClickAction())

    @Test fun theRingShowsTheDaysRangeAndTheMetricsFollowADragAlongTheCurve() {
        open()
        val t = vm.tideData.value!!
        val peaks = t.data!!.peakPoints
        // The highest high minus the lowest low: highs 3.10 and 2.80 with lows 0.40 and 0.90 give
        // 3.10 - 0.40 = 2.70, shown as 2.70.
        val range = peaks.filter { it.isHigh }.maxOf { it.height } - peaks.filter { !it.isHigh }.minOf { it.height }
        shows("%.2f".format(Locale.ROOT, range))
        shows("今日潮差")
        shows(t.weather!!.windScale.takeIf { it > 0 }?.toString() ?: "--")
        // Dragging along the curve to a quarter and three quarters of its width reads 06:00 and 18:00.
        val y = with(rule.density) { (rule.onNodeWithText("潮流速度").getBoundsInRoot().bottom + 100.dp).toPx() }
        for (hour in listOf(6, 18)) {
            rule.onRoot().performTouchInput {
                down(Offset(width / 2f, y))
                // Starting at the middle, the move ends at width * hour / 24, which on a 1080 px
                // root is 270 px for 6 and 810 px for 18.
                moveTo(Offset(width * hour / 24f, y))
                up()
            }
            settle()
            // The expected reading comes from the current point nearest in minutes to the hour
            // (360 for 6). A raw speed of 0.1 or less shows --, and any other speed is divided by
            // 100, so 85 shows as 0.85.
            val current = t.data!!.currentPoints.minBy { abs(it.minutes - hour * 60) }.speed
            shows(if (current > 0.1) "%.2f".format(Locale.ROOT, current / 100.0) else "--")
        }
    }

    @Test fun theCardsShowTheDaysHighsAndLows() {
        open()
        for (p in vm.tideData.value!!.data!!.peakPoints) {
            shows(p.time)
            shows("%.2f".format(Locale.ROOT, p.height))
        }
    }

    @Test fun anotherDateIsPickedAndTheButtonReturnsToToday() {
        open()
        openPicker()
        pickable(1)[0].performClick()
        waitText("当日潮差")
        shows(md(1))
        assertEquals(dataDate(1), vm.tideData.value?.date)
        rule.onNodeWithContentDescription("今天").performClick()
        waitText("今日潮差")
        assertEquals(dataDate(0), vm.tideData.value?.date)
    }

    @Test fun aLateAnswerForAnEarlierStationOrDateDoesNotReplaceTheLaterOne() {
        val g = TestGraph()
        var slowLat = Double.NaN
        var slowDate = ""
        // Passes every call through to the graph's api except fetchTide, which waits 1.5 s when
        // the latitude or the date is the slowed one, so the earlier request answers after the
        // later one.
        val api = object : TideApi by g.api {
            override suspend fun fetchTide(lat: Double, lon: Double, date: String): TideResponse {
                if (lat == slowLat || date == slowDate) delay(1500)
                return g.api.fetchTide(lat, lon, date)
            }
        }
        // A view model of its own, outside the screen, so only the load and selectDate calls below
        // reach it.
        val model = DetailViewModel_Factory.newInstance(
            TideApiRepository_Factory.newInstance(api, g.prefs), g.appRepo, g.authRepo, g.prefs, g.offline)
        val (s1, s2) = app.appRepo.allStations.value.also { assertTrue(it.size > 1) }
        fun settlesOn(tide: TideResponse) {
            waitFor { model.tideData.value == tide && !model.isLoading.value }
            // Two more seconds outlast the 1.5 s delay, so a late answer that overwrote the newer
            // tide would fail the assert below.
            val end = System.currentTimeMillis() + 2000
            waitFor { System.currentTimeMillis() > end }
            assertEquals(tide, model.tideData.value)
        }
        // Another station opened while the first one's tide is still coming.
        slowLat = s1.latitude
        rule.runOnUiThread { model.load(s1); model.load(s2) }
        settlesOn(runBlocking { g.api.fetchTide(s2.latitude, s2.longitude, dataDate(0)) })
        // Another date picked while the first pick's tide is still coming.
        slowDate = dataDate(1)
        // These dates are offsets on s2, which is still loaded. Offset 1 is slowed, so offset 2
        // must be the one that stays.
        rule.runOnUiThread { model.selectDate(1); model.selectDate(2) }
        settlesOn(runBlocking { g.api.fetchTide(s2.latitude, s2.longitude, dataDate(2)) })
    }

    @Test fun withoutVipOnlyTomorrowCanBePickedAndThePromptLeadsToVip() {
        open()
        openPicker()
        // Without VIP, offset 1 is the only later day with a click action, and offset 2 has none.
        pickable(1).assertCountEquals(1)
        pickable(2).assertCountEquals(0)
        rule.onNodeWithText("升级VIP查看历史与更多日期").performClick()
        waitScreen(Screen.VIP)
    }

    @Test fun aVipPicksUpToSixDaysAheadWithoutThePrompt() {
        vip("17700500001")
        open()
        openPicker()
        pickable(6).assertCountEquals(1)
        pickable(7).assertCountEquals(0)
        assertFalse(has("升级VIP查看历史与更多日期"))
    }

    @Test fun theSunAndMoonCardShowsTheDaysTimes() {
        open()
        val sm = vm.sunmoon.value!!.data!!
        for (time in listOf(sm.sunrise, sm.sunset, sm.moonrise, sm.moonset)) shows(time.ifBlank { "--:--" })
        shows(vm.fishingScore.value!!.tideType!!.tideType)
        assertTrue(has("距新月", substring = true))
    }

    @Test fun theFishCardScoresASolunarWindowAndListsThePeriods() {
        open()
        val f = vm.fishingScore.value!!
        val windows = f.solunar!!.major + f.solunar!!.minor
        for (w in windows) w.split("-").forEach { shows(it) }
        // The ring shows the mean hourly score of one of the windows.
        val means = windows.map { w ->
            val (a, b) = w.split("-").map { it.take(2).toInt() }
            // A window across midnight wraps, so 22-02 gives hours 22, 23, 0, 1, 2. Each end's
            // hour is its first two characters.
            val hours = if (b >= a) (a..b).toList() else (a..23) + (0..b)
            // Scores 60, 70 and 81 average 70.33, which rounds to 70.
            hours.map { h -> f.hourlyScores.first { it.hour == h }.score }.average().roundToInt()
        }
        shows("鱼类活性")
        assertTrue(ints().any { it in means })
    }

    @Test fun theWindCardShowsTheSpotsWindAndPicksItsWindPointOnAMap() {
        val other = station()
        val s = app.appRepo.allStations.value[1]
        open(s)
        advance(500) // the map goes up 400 ms after the card
        shows("标点风向")
        // Speed is converted from km/h and truncated, so 20 km/h gives 5.55, shown as 5m/s.
        shows("${(vm.tideData.value!!.weather!!.windSpeed / 3.6).toInt()}m/s")
        val noText = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        // The one clickable node with no text inside the scrolling pane is taken as the wind point
        // button, and it is clicked through its semantics action.
        rule.onNode(hasClickAction() and noText and hasAnyAncestor(hasScrollAction()))
            .performSemanticsAction(SemanticsActions.OnClick)
        settle()
        // The user moves the map a degree away (the stand-in map has no gestures) and confirms.
        val point = s.latitude + 1 to s.longitude + 1
        rule.runOnUiThread {
            mapView()!!.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.first, point.second), 16f))
        }
        rule.onNodeWithText("确定").performClick()
        // The confirmed point is saved under the station id as a latitude, longitude pair.
        assertEquals(point, PrefsManager(app).getWindCoord(s.id))
        val there = runBlocking { TestGraph(app).api.fetchWeatherDaily(point.first, point.second) }.daily
        waitUntil { vm.weatherDaily.value == there }
        // Opened again after another station, its weather loads at the wind point.
        for (st in listOf(other, s)) {
            rule.runOnUiThread { appVm.back() }
            open(st)
        }
        tab("天气")
        waitUntil { vm.weatherDaily.value == there }
    }
}
