package com.peldatec.app.ui.navigation

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.peldatec.app.AppTest
import com.peldatec.app.TestGraph
import com.peldatec.app.ui.AppViewModel
import com.peldatec.app.ui.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The start: every screen opens from home through its real control, and back returns. */
class NavigationTest : AppTest() {
    private val nav get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /** The screen's own back control, or else the system back key as Android hands it on. */
    private fun back(to: Screen, control: String? = null) {
        if (control != null) rule.onNodeWithText(control).performClick()
        else rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.mainClock.advanceTimeBy(300)
        rule.waitUntil(5_000) { nav.screen.value == to }
    }

    /** Taps the control with this text and checks the screen it opens and a text of that screen. */
    private fun open(control: String, screen: Screen, shows: String, tab: Boolean = false) {
        rule.onNodeWithText(control).apply { if (!tab) performScrollTo() }.performClick()
        assertEquals(screen, nav.screen.value)
        // Panes load over the network: frames go on until the text shows.
        rule.waitUntil(10_000) {
            rule.mainClock.advanceTimeBy(100)
            rule.onAllNodes(hasText(shows)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun profileAndTheScreensBeyondItOpenAndGoBack() {
        val ticket = runBlocking { TestGraph(app).api.submitFeedback(mapOf("content" to "导航工单")) }
        rule.onNodeWithContentDescription("我的").performClick()
        assertEquals(Screen.PROFILE, nav.screen.value)
        open("离线地图", Screen.OFFLINE_MAP_SETTINGS, "扫描磁盘")
        back(Screen.PROFILE)
        open("设置", Screen.APP_SETTINGS, "加大字号")
        back(Screen.PROFILE)
        open("意见反馈", Screen.FEEDBACK, "创建新工单")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("导航工单")).fetchSemanticsNodes().isNotEmpty() }
        open("导航工单", Screen.TICKET_DETAIL, "工单详情")
        assertEquals(ticket.id, nav.selectedTicketId.value)
        back(Screen.FEEDBACK, "完成")
        back(Screen.PROFILE, "返回")
        open("登录 / 注册", Screen.LOGIN, "选择登录方式")
        // The notice's own text (not its links) ticks the agreement the login buttons wait for.
        rule.onNode(hasText("注册即代表同意", substring = true) and hasClickAction())
            .performTouchInput { click(Offset(2f, centerY)) }
        open("🔑  账号密码登录", Screen.ACCOUNT_LOGIN, "账号登录")
        back(Screen.LOGIN, "返回")
        back(Screen.PROFILE)
        back(Screen.HOME)
        open("免费试用", Screen.VIP, "历史卫星地图")
        back(Screen.HOME)
        rule.onNode(hasScrollToKeyAction()).performScrollToNode(hasText("添加收藏钓点"))
        open("添加收藏钓点", Screen.MAP_PICKER, "在地图中心添加钓点")
        back(Screen.HOME)
    }

    @Test fun detailWithEachTabThenSatelliteHistoryAndBack() {
        rule.waitUntil(10_000) { app.appRepo.allStations.value.isNotEmpty() }
        val station = app.appRepo.allStations.value.first { it.id == "xiamen" }
        app.appRepo.toggleFavorite(station)
        rule.waitUntil(5_000) { app.appRepo.favorites.value.isNotEmpty() }
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("xiamen")
        // The detail panes draw every frame: from here on the test drives the clock.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("厦门").performClick()
        rule.mainClock.advanceTimeBy(300)
        assertEquals(Screen.DETAIL to station, nav.screen.value to nav.selectedStation.value)
        open("天气", Screen.DETAIL, "返回", tab = true)
        open("走势", Screen.DETAIL, "潮汐走势", tab = true)
        open("日历", Screen.DETAIL, "六", tab = true)
        open("潮汐", Screen.DETAIL, "涨落速度", tab = true)
        open("潮流", Screen.SATELLITE_HISTORY, "返回", tab = true)
        assertEquals("gs_xiamen", nav.satelliteStationId.value)
        back(Screen.DETAIL, "返回")
        back(Screen.HOME)
    }
}
