/*
 * Runs TideApiRepository against the test server and checks both the parsed replies and the cache
 * they leave in the prefs. The offline helper builds a second repository on the same prefs, whose
 * API throws on every call. Anything that repository returns must therefore come from what the
 * first one cached. Dates are compared with today in Asia/Shanghai.
 */
package com.peldatec.app.data.repository

import android.app.Application
import com.peldatec.app.TestGraph
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.data.remote.TideApi
import com.peldatec.app.service.FeedbackBadgeService_Factory
import com.peldatec.app.waitFor
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TideApiRepositoryTest {
    private val g = TestGraph()
    private val repo = g.apiRepo
    private val station = TideStation("t1", "测试", latitude = 30.0, longitude = 122.0)
    /**
     * Formatted in Asia/Shanghai so that today matches the dates in the replies, whatever zone the
     * machine uses.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date())

    /** A repository on the same prefs whose every server call fails: what it returns came from the cache. */
    private fun offline() = TideApiRepository_Factory.newInstance(
        Proxy.newProxyInstance(TideApi::class.java.classLoader, arrayOf(TideApi::class.java)) { _, _, _ ->
            throw IllegalStateException("offline")
        } as TideApi, g.prefs)

    @Test fun stationListIsCachedAndAFailedFetchKeepsTheCache() = runBlocking {
        val list = repo.fetchStations()
        assertTrue(list.size > 5 && list.all { it.id.isNotEmpty() && it.latitude != 0.0 })
        val off = offline()
        // A failed fetch yields an empty list rather than an exception and leaves the cached list
        // untouched.
        assertTrue(off.fetchStations().isEmpty())
        assertEquals(list, off.getCachedStations())
    }

    @Test fun tideDayIsCachedForOfflineUse() = runBlocking {
        val day = repo.fetchTide(station, today)!!
        val data = day.data!!
        assertEquals(today, day.date)
        assertTrue(data.peakPoints.isNotEmpty() && data.tidePoints.last().minutes > 0)
        // The day read back offline equals the fetched one, so the whole day survives the trip
        // through the cache.
        assertEquals(day, offline().fetchTide(station, today))
    }

    @Test fun staleCacheEntriesAreEvictedAtStart() {
        // Two keys carry a past date and one carries today. The weather key formats coordinates
        // with two decimals, the tide key with one.
        listOf("td_1.0_2.0_2000-01-01", "td_1.0_2.0_$today", "wd_1.00_2.00_2000-01-01")
            .forEach { g.prefs.setCachedJson(it, "{}") }
        // Constructing the repository is enough to start the eviction. It runs in the background,
        // hence the wait.
        TideApiRepository_Factory.newInstance(g.api, g.prefs)
        waitFor(what = "eviction") { g.prefs.getAllCacheKeys().size == 1 }
        assertEquals(listOf("td_1.0_2.0_$today"), g.prefs.getAllCacheKeys())
    }

    @Test fun sunAndMoon() = runBlocking {
        val d = repo.fetchSunmoon(30.0, 122.0, today)!!.data!!
        // Times are zero-padded HH:mm, so comparing the strings orders them as times.
        assertTrue(d.sunrise.matches(Regex("\\d\\d:\\d\\d")) && d.sunrise < d.sunset)
        assertTrue(d.moonPhase.isNotBlank())
    }

    @Test fun forecastHas35DaysFromToday() = runBlocking {
        val days = repo.fetchForecast(station)!!.forecast
        assertEquals(35, days.size)
        assertEquals(today, days.first().date)
        // At least 48 half-hourly heights cover a full day in 30-minute steps.
        assertTrue(days.all { it.peakPoints.isNotEmpty() && it.halfHourly.size >= 48 })
    }

    @Test fun weatherNowHourlyAndDaily() = runBlocking {
        assertTrue(repo.fetchWeatherNow(30.0, 122.0)!!.text.isNotBlank())
        val hourly = repo.fetchWeatherHourly(30.0, 122.0)!!.hourly
        assertTrue(hourly.size >= 24 && hourly.all { it.hour.isNotBlank() && it.windScale.isNotBlank() })
        val daily = repo.fetchWeatherDaily(30.0, 122.0)!!.daily
        assertEquals(7, daily.size)
        assertEquals(today, daily.first().fxDate)
        assertTrue(daily.all { it.tempMax >= it.tempMin })
    }

    @Test fun fishingScoreForEachHour() = runBlocking {
        val s = repo.fetchFishingScore(30.0, 122.0, today)!!
        // Exactly one score for each hour of the day, in order from 0 to 23.
        assertEquals((0..23).toList(), s.hourlyScores.map { it.hour })
        assertTrue(s.hourlyScores.all { it.score in 0..100 })
        assertTrue(s.tideType!!.tideType.isNotBlank() && s.solunar!!.major.isNotEmpty())
    }

    @Test fun feedbackIsSubmittedListedAndAnsweredAndTheBadgeCountsAdminReplies() = runBlocking {
        val id = repo.submitFeedback("潮汐时间不准", "wx_123").getOrThrow().id
        g.server.adminReply(id, "已修正")
        repo.sendFeedbackReply(id, "谢谢").getOrThrow()
        val t = repo.fetchFeedbackTickets().getOrThrow().single { it.id == id }
        assertEquals("潮汐时间不准", t.content)
        assertEquals(listOf(true to "已修正", false to "谢谢"), t.replies.map { it.isAdmin to it.content })

        val badge = FeedbackBadgeService_Factory.newInstance(g.api, g.ctx)
        badge.refresh()
        // Only the admin reply counts as unread; the user's own reply does not.
        waitFor(what = "badge") { badge.unreadCount.value == 1 }
        badge.markAllSeen()
        // markAllSeen saves its state in the background to the feedback_badge prefs file, which a
        // later instance reads.
        waitFor(what = "seen") { g.ctx.getSharedPreferences("feedback_badge", 0).all.isNotEmpty() }
        g.server.adminReply(id, "还有问题吗？")
        val again = FeedbackBadgeService_Factory.newInstance(g.api, g.ctx)
        again.refresh()
        // A fresh service counts only the reply added after the seen state was saved, so the
        // earlier reply stays read.
        waitFor(what = "only the new reply") { again.unreadCount.value == 1 }
    }
}
