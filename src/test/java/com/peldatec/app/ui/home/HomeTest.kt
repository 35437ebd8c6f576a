/*
 * Drives the home screen and the map picker through the running activity under Robolectric. It
 * reads state back from the activity-scoped HomeViewModel and AppViewModel and from the app's
 * repository. Each test builds its own starting state by toggling favourites in the repository,
 * granting a location through the shadowed LocationManager, or adding marks through the picker. It
 * then acts through the Compose semantics tree and waits for view-model or repository state to
 * follow. The helpers fix an order the tests rely on: station waits for the station list before
 * looking up an id, and openDetailBy turns off the clock's auto-advance, so every later step of
 * that test must advance frames itself.
 */
package com.peldatec.app.ui.home

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.peldatec.app.AppTest
import com.peldatec.app.TestGraph
import com.peldatec.app.TestServer
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.data.model.coastalFeatures
import com.peldatec.app.mapView
import com.peldatec.app.waitFor
import com.peldatec.app.ui.AppViewModel
import com.peldatec.app.ui.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The home screen's and the map picker's jobs, through the real screens and view models. */
class HomeTest : AppTest() {
    /**
     * A getter, not a stored value, so each access asks the activity's provider, which returns the
     * instance scoped to that activity and shared with any other lookup on it.
     */
    private val home get() = ViewModelProvider(rule.activity)[HomeViewModel::class.java]
    private val nav get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private val repo get() = app.appRepo

    /**
     * Waits up to 10 seconds for the station list, then requires exactly one station with this id;
     * single throws on a missing or duplicated id, so the test fails instead of using the wrong
     * station.
     */
    private fun station(id: String): TideStation {
        rule.waitUntil(10_000) { repo.allStations.value.isNotEmpty() }
        return repo.allStations.value.single { it.id == id }
    }

    /** Answers the screen's location request as the system dialog does when the user allows it. */
    private fun allowLocation(lat: Double, lon: Double) {
        val lm = rule.activity.getSystemService(LocationManager::class.java)
        // Permission, enabled provider and last known fix are all set before the result is
        // delivered, so whatever the activity does on a grant already finds a GPS location.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = 1 })
        // Replays the request the activity itself made, reusing its request code and permissions,
        // so the answer reaches the same handler a real dialog answer would.
        val req = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
    }

    /** Detail panes draw every frame: from here on the test drives the clock. */
    private fun openDetailBy(click: () -> Unit): TideStation {
        // Pending frames settle while the clock still runs by itself; after the next line nothing
        // advances unless the test asks.
        rule.waitForIdle()
        rule.mainClock.autoAdvance = false
        click()
        // 500 ms of frames lets the click's navigation run; the wait below then polls nav.screen
        // for DETAIL.
        rule.mainClock.advanceTimeBy(500)
        rule.waitUntil(5_000) { nav.screen.value == Screen.DETAIL }
        // The 日历 tab shows that the detail pane has composed, not only that the screen value
        // changed.
        rule.onNodeWithText("日历").assertExists()
        // A DETAIL screen without a selected station fails here through !!.
        return nav.selectedStation.value!!
    }

    /**
     * Scrolls the one node with a scroll-to-key action, the home list, to the item with this key;
     * the tests use station ids, nearby_ plus id, and mark_ plus id as keys.
     */
    private fun scrollTo(key: String) = rule.onNode(hasScrollToKeyAction()).performScrollToKey(key)

    private fun openMapPicker() {
        // The entry sits far down the list and may not be composed yet, so it is scrolled to by
        // text before the click.
        rule.onNode(hasScrollToKeyAction()).performScrollToNode(hasText("添加收藏钓点"))
        rule.onNodeWithText("添加收藏钓点").performClick()
    }

    /** A finger's swipe to the left, frame by frame, as far as the delete panel. */
    private fun swipeOpen(name: String) {
        val card = rule.onNodeWithText(name)
        card.performTouchInput { down(center) }
        // Eight moves of 12 dp drag the card 96 dp left; waitForIdle after each step lets the
        // swipe state recompose, as frames would between real touch events.
        repeat(8) { card.performTouchInput { moveBy(Offset(-12.dp.toPx(), 0f)) }; rule.waitForIdle() }
        card.performTouchInput { up() }
    }

    private fun addMark(name: String) {
        rule.onNodeWithText("在地图中心添加钓点").performClick()
        // The ancestor filter picks the text field inside the naming dialog rather than the
        // picker's search field.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(name)
        rule.onNodeWithText("确定").performClick()
    }

    @Test fun weatherCardShowsTheWeatherOfTheLocationAndItsCity() {
        allowLocation(38.93, 121.68)
        // The expected texts below are built from the loaded weather itself, so the card's
        // formatting (direction with scale plus 级, humidity plus %) is checked without fixing any
        // weather data.
        rule.waitUntil(15_000) { home.weather.value != null }
        val w = home.weather.value!!
        // The city name comes from the location service after the allowed fix.
        rule.onNodeWithText(home.locationService.cityName.value).assertExists()
        rule.onNodeWithText("${w.windDir} ${w.windScale}级").assertExists()
        rule.onNodeWithText("${w.humidity}%").assertExists()
    }

    @Test fun deniedLocationIsToldAndTheCardKeepsTheDefaultCity() {
        // Answers the activity's own pending location request with a denial instead of a grant.
        val req = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        rule.onNodeWithText("未授权定位，将使用默认城市").assertExists()
        // With no fix, the card keeps 上海 as its city.
        rule.onNodeWithText("上海").assertExists()
    }

    @Test fun nearbyStationsAreListedAndOpenTheirDetail() {
        repo.toggleFavorite(station("dalian")) // also nearby: the two rows must not share a key
        allowLocation(38.93, 121.68)
        // Waits for the nearby list computed from the 38.93, 121.68 fix.
        rule.waitUntil(15_000) { home.nearbyLandmarks.value.isNotEmpty() }
        scrollTo("nearby_yantai")
        rule.onNodeWithText("烟台").assertExists()
        // The nearest landmark comes first, and for this fix that must be dalian.
        assertEquals("dalian", home.nearbyLandmarks.value.first().id)
        scrollTo("dalian") // the favourite 大连 above the nearby one, both on screen
        // Clicks the nearby row by its subtitle, which differs from the favourite row's, so the
        // detail opens from the nearby entry and must still be dalian's.
        assertEquals("dalian", openDetailBy { rule.onNodeWithText("潮汐站 · 1 公里").performClick() }.id)
    }

    @Test fun favouritesShowWithTheirDistanceAndFold() {
        allowLocation(38.93, 121.68)
        repo.toggleFavorite(station("yingkou"))
        repo.toggleFavorite(station("weihai"))
        // distanceKm needs a location, so the expected text is only computed once the fix is in.
        rule.waitUntil(10_000) { home.locationService.location.value != null }
        // Takes the view model's own value, so the test repeats neither the distance formula nor
        // its rounding.
        val km = home.distanceKm(station("weihai"))
        scrollTo("yingkou")
        rule.onNodeWithText("营口").assertExists()
        rule.onNodeWithText("山东 · $km 公里").assertExists()
        rule.onNode(hasScrollToKeyAction()).performScrollToNode(hasText("收起"))
        rule.onNodeWithText("收起").performClick()
        // After 收起 the favourite rows leave the semantics tree entirely, not just the viewport.
        rule.onAllNodesWithText("营口").assertCountEquals(0)
        // The fold control now reads 展开; tapping it and scrolling back brings 营口 back.
        rule.onNodeWithText("展开").performClick()
        scrollTo("yingkou")
        rule.onNodeWithText("营口").assertExists()
    }

    @Test fun openAFavouritesDetail() {
        repo.toggleFavorite(station("qingdao"))
        // Waits for the favourite to reach the view model before scrolling to its key.
        rule.waitUntil(5_000) { home.favorites.value.isNotEmpty() }
        scrollTo("qingdao")
        assertEquals("qingdao", openDetailBy { rule.onNodeWithText("青岛").performClick() }.id)
    }

    @Test fun swipeLeftAndDeleteUnfavourites() {
        repo.toggleFavorite(station("yantai"))
        rule.waitUntil(5_000) { home.favorites.value.isNotEmpty() }
        scrollTo("yantai")
        val card = rule.onNodeWithText("烟台")
        // Records the card's resting left edge before any swipe, to check later that the card
        // returned to it.
        val left = card.fetchSemanticsNode().boundsInRoot.left
        swipeOpen("烟台")
        // A tap on the swiped card closes it rather than opening the station.
        card.performClick()
        // One assertion covers both results: the screen stayed HOME and the card's left edge is
        // back where it started.
        assertEquals(Screen.HOME to left, nav.screen.value to card.fetchSemanticsNode().boundsInRoot.left)
        // A second swipe opens the panel again, this time for the delete control.
        swipeOpen("烟台")
        rule.onNodeWithContentDescription("删除").performClick()
        // The wait covers the repository update before the list is checked.
        rule.waitUntil(5_000) { repo.favoriteIds.value.isEmpty() }
        rule.onAllNodesWithText("烟台").assertCountEquals(0)
        // Deleting must not navigate either.
        assertEquals(Screen.HOME, nav.screen.value)
    }

    @Test fun dragTheHandleReordersFavourites() {
        // Added in this order, so dandong starts first.
        listOf("dandong", "dalian", "yingkou").forEach { repo.toggleFavorite(station(it)) }
        rule.waitUntil(5_000) { home.favorites.value.size == 3 }
        scrollTo("yingkou")
        val row = rule.onNodeWithText("丹东")
        // The press lands 20 dp inside the row's right edge, where the reorder handle is taken to
        // be.
        row.performTouchInput { down(Offset(width - 20.dp.toPx(), centerY)) }
        // Twelve moves of a quarter row height each carry the finger three row heights down, past
        // both rows below dandong.
        repeat(12) {
            row.performTouchInput { moveBy(Offset(0f, height / 4f)) }
            rule.waitForIdle()
        }
        row.performTouchInput { up() }
        // Waits for the order to change, then requires dandong at the end with the other two
        // keeping their order.
        rule.waitUntil(5_000) { repo.favoriteIds.value.first() != "dandong" }
        assertEquals(listOf("dalian", "yingkou", "dandong"), repo.favoriteIds.value)
    }

    @Test fun vipBannerShowsOnlyForAUserWhoIsNotVip() {
        // Before any login, the banner's 免费试用 control opens the VIP screen.
        rule.onNodeWithText("免费试用").performClick()
        assertEquals(Screen.VIP, nav.screen.value)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        val phone = "139" + (10_000_000..99_999_999).random()
        // VIP is set on the server before logging in, so the login brings VIP status with it.
        TestServer.server.setVip(phone, true, "2099-12-31")
        // Logs in through the auth repository with the code the test server recorded, not through
        // the UI.
        runBlocking {
            app.authRepo.sendOtp(phone)
            app.authRepo.verifyOtp(phone, TestServer.server.lastOtp(phone))
        }
        // The banner is gone once its title text no longer exists in the tree.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("嗨潮汐 VIP").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun feedbackBadgeOnTheProfileButton() {
        // A TestGraph API client files a ticket on the server, and the server adds an admin reply
        // to it.
        val api = TestGraph(app).api
        val ticket = runBlocking { api.submitFeedback(mapOf("content" to "徽标测试")) }
        TestServer.server.adminReply(ticket.id, "已处理")
        // The expected badge counts admin replies over every ticket returned, so any earlier
        // replied tickets count too.
        val unread = runBlocking { api.fetchFeedbackTickets() }.tickets
            .flatMap { it.replies }.count { it.isAdmin }
        // The badge is refreshed whenever the home screen comes back.
        rule.onNodeWithContentDescription("我的").performClick()
        rule.onNodeWithText("意见反馈").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Needs a single node that carries both the 我的 description and the count as text.
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasContentDescription("我的") and hasText("$unread")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun searchOnTheMapPickerFindsAStationAndOpensIt() {
        // Called only to wait for the station list before searching.
        station("weihai")
        openMapPicker()
        // A province search, 山东, must list 威海 among its results.
        rule.onNode(hasSetTextAction()).performTextInput("山东")
        rule.onNodeWithText("威海").performClick()
        assertEquals("weihai", openDetailBy { rule.onNodeWithText("查看详情").performClick() }.id)
    }

    @Test fun thirdMarkAsksForALoginAndIsKeptUntilItSucceeds() {
        openMapPicker()
        addMark("一号")
        addMark("二号")
        // Two marks are saved without any login.
        rule.waitUntil(5_000) { repo.fishingMarks.value.size == 2 }
        addMark("三号")
        rule.waitUntil(5_000) { nav.screen.value == Screen.LOGIN }
        // The third mark is held in pendingLoginMark and not yet in fishingMarks.
        assertEquals("三号", repo.pendingLoginMark.value?.name)
        val phone = "138" + (10_000_000..99_999_999).random()
        // The notice's own text (not its links) ticks the agreement.
        rule.onNode(hasText("注册即代表同意", substring = true) and hasClickAction())
            .performTouchInput { click(Offset(2f, centerY)) }
        rule.onNodeWithText("手机号登录").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("输入手机号")).performTextInput(phone)
        rule.onNodeWithText("获取验证码").performScrollTo().performClick()
        rule.waitUntil(5_000) { TestServer.server.lastOtp(phone) != null }
        val code = TestServer.server.lastOtp(phone)
        // A wrong code that surely differs from the real one.
        val wrong = if (code == "000000") "111111" else "000000"
        // The code field is the second editable field, after the phone field.
        val codeField = rule.onAllNodes(hasSetTextAction())[1]
        codeField.performTextInput(wrong)
        rule.onNodeWithText("登录").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("验证码错误或已过期").fetchSemanticsNodes().isNotEmpty() }
        // A failed login keeps the LOGIN screen and does not save the held mark, so there are
        // still two marks.
        assertEquals(Screen.LOGIN to 2, nav.screen.value to repo.fishingMarks.value.size)
        codeField.performTextClearance()
        codeField.performTextInput(code)
        rule.onNodeWithText("登录").performScrollTo().performClick()
        // After a good code the app lands on PROFILE, the held mark is saved third, and the
        // pending slot is emptied.
        rule.waitUntil(10_000) { nav.screen.value == Screen.PROFILE }
        assertEquals(listOf("一号", "二号", "三号"), repo.fishingMarks.value.map { it.name })
        assertEquals(null, repo.pendingLoginMark.value)
        // The login pages are gone from the history.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // One back from the profile returns straight to the picker.
        assertEquals(Screen.MAP_PICKER, nav.screen.value)
    }

    /** The user moves the map to a point (the stand-in map has no gestures), then taps the map view there. */
    private fun tapMapAt(lat: Double, lon: Double) = rule.runOnUiThread {
        // !! fails the test if no map view is found.
        val mv = mapView()!!
        // Centres the camera on the point at zoom 12, so the view's centre is that point.
        mv.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 12f))
        // A DOWN then an UP at the view's centre form a tap on the point just centred, sent on the
        // UI thread.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            mv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, mv.width / 2f, mv.height / 2f, 0))
        }
    }

    @Test fun aTapOnTheMapPicksAPortAPowerPlantOrAMarkWhichIsRenamedThenRemovedBySwipe() {
        openMapPicker()
        // The only mark, added at the picker's starting centre; it is read back later with single.
        addMark("老码头")
        waitFor { home.loadedPorts.value.isNotEmpty() }
        val port = home.loadedPorts.value.first()
        tapMapAt(port.lat, port.lon)
        rule.onNodeWithText(port.name).assertExists()
        // province!! requires the first loaded port to have a province.
        rule.onNodeWithText(port.province!!).assertExists()
        // The first entry of coastalFeatures serves as the power plant.
        val plant = coastalFeatures.first()
        tapMapAt(plant.latitude, plant.longitude)
        // Each new pick replaces the previous pick's panel.
        rule.onNodeWithText(port.name).assertDoesNotExist()
        rule.onNodeWithText(plant.name).assertExists()
        // A feature's coordinates are shown with four decimals each; 38.93 and 121.68 would read
        // 38.9300, 121.6800.
        rule.onNodeWithText("%.4f, %.4f".format(plant.latitude, plant.longitude)).assertExists()
        val mark = repo.fishingMarks.value.single()
        // Tapping the mark's own position selects it and offers 重命名.
        tapMapAt(mark.latitude, mark.longitude)
        rule.onNodeWithText(plant.name).assertDoesNotExist()
        rule.onNodeWithText("重命名").performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).apply {
            // The old name is cleared first, because text input appends to what is there.
            performTextClearance(); performTextInput("新码头")
        }
        rule.onNodeWithText("确定").performClick()
        assertEquals("新码头", repo.fishingMarks.value.single().name)
        rule.onAllNodesWithText("老码头").assertCountEquals(0)
        // Back leaves the picker for home, where the mark is a row keyed by mark_ plus its id.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        scrollTo("mark_" + repo.fishingMarks.value.single().id)
        rule.onNodeWithText("自定义钓点", substring = true).assertExists()
        swipeOpen("新码头")
        rule.onNodeWithContentDescription("删除").performClick()
        rule.waitUntil(5_000) { repo.fishingMarks.value.isEmpty() }
        // After the mark is removed, the favourite ids are checked to be empty as well.
        assertEquals(emptyList<String>(), repo.favoriteIds.value)
    }
}
