/*
 * Tests the weather pane of an opened station by comparing the drawn text with DetailViewModel's
 * weatherNow, weatherHourly, weatherDaily, waterTemp and fishingScore. VIP status decides whether
 * the hourly fish row and the later daily cards are open, and any locked part must lead to the VIP
 * screen. The menu tests check the intents the activity starts, read back through Robolectric
 * shadows, and the changes to the favourite ids.
 */
package com.peldatec.app.ui.detail

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.peldatec.app.data.model.WeatherDailyItem
import com.peldatec.app.ui.Screen
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The weather pane: now, hourly with fish activity, six days (VIP gates both ways), the menu, back. */
class WeatherPaneTest : DetailTest() {

    private fun openWeather() = open().also {
        tab("天气")
        waitText("逐时天气")
    }

    /**
     * The clock is stopped, so each click is followed by advance() to let the menu open and close.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("更多").performClick()
        advance()
        rule.onNodeWithText(item).performClick()
        advance()
    }

    /**
     * Drops the year from fxDate and turns MM-DD into MM/DD.
     */
    private fun mmdd(d: WeatherDailyItem) = d.fxDate.substring(5).replace("-", "/")

    private fun hourNow() = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    @Test fun theWeatherNowShowsTheSpotsConditions() {
        openWeather()
        val now = vm.weatherNow.value!!
        shows("体感 ${now.feelsLike}°")
        shows("${now.humidity}%")
        shows(now.windDir)
        // Water temperature is shown with one decimal and a degree sign, so 18.26 shows as 18.3°.
        shows("%.1f°".format(Locale.ROOT, vm.waterTemp.value))
    }

    @Test fun withoutVipTheHourlyFishRowIsLockedAndLeadsToVip() {
        openWeather()
        // Without VIP each hour cell is a clickable --, one per hourly item, and no number is
        // shown alone.
        val locked = rule.onAllNodes(hasText("--") and hasClickAction())
        locked.assertCountEquals(vm.weatherHourly.value.size)
        assertEquals(emptyList<Int>(), ints())
        locked[0].performSemanticsAction(SemanticsActions.OnClick)
        waitScreen(Screen.VIP)
    }

    @Config(qualifiers = "xxhdpi")
    @Test fun aVipSeesTodaysHoursInTimeOrderWithTheirFishScores() {
        vip("17700500002")
        openWeather()
        advance(500)
        // The server answers today's hours, and the row shows them in that order, 现在 at this hour.
        val today = (0..23).map { "%02d:00".format(it) }
        assertEquals(today, vm.weatherHourly.value.map { it.hour })
        // Hour labels are HH:00 or 现在, and sorting them by x gives their order on screen.
        val hourLabel = Regex("\\d\\d:00|现在")
        val labels = rule.onAllNodes(SemanticsMatcher("an hour label") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text?.matches(hourLabel) == true
        }).fetchSemanticsNodes().sortedBy { it.positionInRoot.x }.map { it.config[SemanticsProperties.Text].single().text }
        // At hour 14 the expected row is 00:00 to 13:00, then 现在, then 15:00 to 23:00.
        assertEquals(today.mapIndexed { h, label -> if (h == hourNow()) "现在" else label }, labels)
        val scores = vm.fishingScore.value!!.hourlyScores.associate { it.hour to it.score }
        // Scores are looked up by hour in fishingScore, so the row must hold all 24 in hour order.
        assertEquals((0..23).map { scores.getValue(it) }, ints())
        // The row opens at the hour before now; its scroll is in pixels (density 3 here).
        rule.onNodeWithText("现在").assertIsDisplayed()
    }

    @Test fun afterAnotherDateIsPickedTheHourlyFishRowTakesNoScores() {
        vip("17700500004")
        open()
        pickTomorrow()
        tab("天气")
        waitText("逐时天气")
        // For another date every hourly cell shows 0.
        assertEquals(List(vm.weatherHourly.value.size) { 0 }, ints())
    }

    @Test fun withoutVipTheSixDaysShowTodayOnlyAndLeadToVip() {
        openWeather()
        // The second daily item's date is not shown without VIP.
        assertFalse(has(mmdd(vm.weatherDaily.value[1])))
        rule.onNodeWithText("升级VIP解锁全部", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        waitScreen(Screen.VIP)
    }

    @Test fun aVipSeesTheSixDays() {
        vip("17700500003")
        openWeather()
        vm.weatherDaily.value.take(6).forEach { shows(mmdd(it)) }
        assertFalse(has("升级VIP解锁全部", substring = true))
    }

    @Test fun theMenuSharesTheStationAndNavigatesToIt() {
        val s = openWeather()
        menu("分享")
        // Sharing goes through a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the station
        // name.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("查看潮汐站：${s.name}", share.getStringExtra(Intent.EXTRA_TEXT))
        menu("导航")
        val route = shadowOf(rule.activity).nextStartedActivity.data!!
        // The first route uses the amapuri scheme, with the station as dlat and dlon.
        assertEquals("amapuri", route.scheme)
        assertEquals("${s.latitude},${s.longitude}", "${route.getQueryParameter("dlat")},${route.getQueryParameter("dlon")}")
        // Without the AMap app the route falls back to a geo: pin that any map app opens.
        val maps = ComponentName("maps", "maps.Map")
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        shadowOf(app.packageManager).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("geo")
        })
        // With checkActivities on, Robolectric starts only intents that resolve, so the amapuri
        // route fails and the geo: pin is used.
        shadowOf(app).checkActivities(true)
        menu("导航")
        assertTrue(shadowOf(rule.activity).nextStartedActivity.data.toString().startsWith("geo:${s.latitude},${s.longitude}"))
        // With no map app at all nothing opens, and the station stays.
        shadowOf(app.packageManager).removeActivity(maps)
        menu("导航")
        assertEquals(Screen.DETAIL, appVm.screen.value)
    }

    @Test fun theMenuFavouritesTheStationAndTakesItBack() {
        val s = openWeather()
        menu("收藏")
        // The entry flips: 收藏 adds the id, and the same menu then offers 取消收藏 to remove it.
        assertTrue(s.id in app.appRepo.favoriteIds.value)
        menu("取消收藏")
        assertFalse(s.id in app.appRepo.favoriteIds.value)
    }

    @Test fun backLeavesTheStation() {
        openWeather()
        rule.onNodeWithText("返回").performClick()
        waitScreen(Screen.HOME)
    }
}
