package com.peldatec.app.ui.detail

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.peldatec.app.AppTest
import com.peldatec.app.TestServer
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.ui.AppViewModel
import com.peldatec.app.ui.Screen
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

/**
 * The station screen as the home card opens it (AppViewModel.openDetail), against the stand-in
 * server. The wind card's particles and the weather's rain run frame loops that never go idle, so
 * on the detail screen the clock moves only when a test moves it.
 */
abstract class DetailTest : AppTest() {
    val appVm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    val vm get() = ViewModelProvider(rule.activity)[DetailViewModel::class.java]

    fun waitUntil(cond: () -> Boolean) = rule.waitUntil(20_000) { rule.mainClock.advanceTimeByFrame(); cond() }

    fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun shows(text: String) = assertTrue("shows $text", has(text))

    fun waitText(text: String) = waitUntil { has(text) }

    fun waitScreen(screen: Screen) = waitUntil { appVm.screen.value == screen }

    fun advance(ms: Long = 1000) = rule.mainClock.advanceTimeBy(ms)

    /** Lets state set off the screen reach it: the change is applied on idle, then drawn in a frame. */
    fun settle() {
        rule.waitForIdle()
        advance(100)
    }

    /** The numbers shown alone (score rings and fish cells), in screen order. */
    fun ints() = rule.onAllNodes(SemanticsMatcher("a number") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text?.toIntOrNull() != null
    }).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].single().text.toInt() }

    fun station(): TideStation {
        rule.waitUntil(20_000) { app.appRepo.allStations.value.isNotEmpty() }
        return app.appRepo.allStations.value.first()
    }

    /** Opens the station's detail the way the home card does and waits for today's tide, sun and fish. */
    fun open(s: TideStation = station()): TideStation {
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { appVm.openDetail(s) }
        waitText("今日潮差")
        waitUntil { !vm.isLoading.value }
        settle()
        return s
    }

    fun tab(label: String) = rule.onNodeWithText(label).performClick()

    /** A VIP user, as the server makes one: the account is VIP before it logs in. */
    fun vip(phone: String) {
        TestServer.server.setVip(phone, true, "2099-12-31")
        runBlocking { app.authRepo.loginWithAliyunToken(phone) }
        assertTrue(app.authRepo.isVip.value)
    }

    /** The data date of a day offset (the view model's Asia/Shanghai dates). */
    fun dataDate(offset: Int) = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(offset.toLong()).toString()

    private fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }

    /** The date header's and the picker's day of an offset (device calendar). */
    fun md(offset: Int): String = SimpleDateFormat("M/d", Locale.CHINESE).format(day(offset).time)

    fun dayOfMonth(offset: Int) = day(offset).get(Calendar.DAY_OF_MONTH).toString()

    /** Picks tomorrow in the tide pane's date picker and waits for that day's scores. */
    fun pickTomorrow() {
        rule.onNodeWithText("今天，${md(0)}").performClick()
        advance()
        rule.onAllNodes(hasText(dayOfMonth(1)) and hasClickAction())[0].performClick()
        waitText("当日潮差")
        waitUntil { vm.fishingScore.value != null }
    }
}
