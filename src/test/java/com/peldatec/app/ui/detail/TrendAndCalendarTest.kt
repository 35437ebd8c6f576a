/*
 * Covers the trend and calendar panes, each reached from an opened station by its tab. The trend
 * checks compare the 35 forecast days in DetailViewModel with the score rings read by ints() and
 * with the clickable locked cards in the scrolling list, both without and with VIP. The calendar
 * check counts the solar terms shown for this month and next, then calls getLunarDayInfo directly
 * for a year past its table.
 */
package com.peldatec.app.ui.detail

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.peldatec.app.ui.Screen
import com.peldatec.app.ui.detail.panes.getLunarDayInfo
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/** The 35-day trend (its VIP gate both ways), the range card, the day cards, and the tide calendar. */
class TrendAndCalendarTest : DetailTest() {

    private fun openTrend() {
        open()
        tab("走势")
        waitText("潮汐走势")
    }

    /**
     * Locked cards are the clickable nodes inside the scrolling list; with VIP none remain.
     */
    private val lockedCards get() = rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()))

    /**
     * Drops the year and its dash and turns MM-DD into MM/DD.
     */
    private fun mmdd(date: String) = date.substring(5).replace("-", "/")

    @Test fun withoutVipTheTrendOpensTwoDaysAndLockedCardsLeadToVip() {
        openTrend()
        val days = vm.forecast.value!!.forecast
        assertEquals(35, days.size)
        // Two score rings (today, tomorrow); the other 33 cards are locked.
        assertEquals(2, ints().size)
        assertEquals(days[1].fishingScore, ints()[1])
        lockedCards.assertCountEquals(33)
        shows(mmdd(days[1].date))
        // The day card lists the day's first four peaks by hour.
        days[1].peakPoints.sortedBy { it.hour }.take(4).forEach { shows(it.time) }
        lockedCards[0].performSemanticsAction(SemanticsActions.OnClick)
        waitScreen(Screen.VIP)
    }

    @Test fun aVipSeesEveryDayOpen() {
        vip("17700500005")
        openTrend()
        val days = vm.forecast.value!!.forecast
        assertEquals(days.drop(1).map { it.fishingScore }, ints().drop(1))
        lockedCards.assertCountEquals(0)
        shows(mmdd(days[34].date))
    }

    @Test fun theRangeCardNamesTheLargestAndSmallestRange() {
        openTrend()
        val days = vm.forecast.value!!.forecast
        // A day with no high or no low counts that side as 0, and a negative range becomes 0.
        val ranges = days.map { d ->
            val hi = d.peakPoints.filter { it.isHigh }.maxOfOrNull { it.height } ?: 0.0
            val lo = d.peakPoints.filter { !it.isHigh }.minOfOrNull { it.height } ?: 0.0
            (hi - lo).coerceAtLeast(0.0)
        }
        shows("最大潮差")
        shows("%.1fm".format(Locale.ROOT, ranges.max()))
        shows("%.1fm".format(Locale.ROOT, ranges.min()))
        val i = ranges.indexOf(ranges.max())
        // Indexes 0 to 2 are named 今天, 明天 and 后天. Any later day shows its weekday, a dot, then
        // MM/DD.
        shows(listOf("今天", "明天", "后天").getOrElse(i) { "${days[i].weekday} · ${mmdd(days[i].date)}" })
    }

    @Test fun todaysCardKeepsTheForecastScoreWhileAnotherDateIsPicked() {
        open()
        pickTomorrow()
        tab("走势")
        waitText("潮汐走势")
        // The first ring still shows forecast day 0, not the picked day.
        assertEquals(vm.forecast.value!!.forecast[0].fishingScore, ints().first())
    }

    @Test fun theCalendarShowsThisMonthAndNextWithEachSolarTermOnce() {
        open()
        tab("日历")
        waitText("潮汐日历表")
        // Setting day 1 first means that adding a month always lands in the next month.
        val month = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        repeat(2) {
            shows("${month.get(Calendar.YEAR)}年${month.get(Calendar.MONTH) + 1}月")
            month.add(Calendar.MONTH, 1)
        }
        val terms = ("小寒 大寒 立春 雨水 惊蛰 春分 清明 谷雨 立夏 小满 芒种 夏至 " +
            "小暑 大暑 立秋 处暑 白露 秋分 寒露 霜降 立冬 小雪 大雪 冬至").split(" ")
        // Each term is listed once per node showing it, so a term shown on two days counts twice.
        val shown = terms.flatMap { t -> List(rule.onAllNodesWithText(t).fetchSemanticsNodes().size) { t } }
        // Two terms a month, each on one day.
        assertEquals(4, shown.size)
        assertEquals(4, shown.toSet().size)
        // Past the table the formula places January's and February's terms: in 2072 大寒 falls on
        // January 20, the day a lunar month begins, which it names 腊月.
        assertEquals(1 to "腊月", getLunarDayInfo(2072, 1, 20))
    }
}
