/*
 * Tests values derived by ForecastDay and TideResponse: the weekday, tide type and activity,
 * fishing score, interpolation between half-hourly heights, and conversion to a day's events. It
 * also tests wind direction parsing.
 */
package com.peldatec.app.data.model

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelsTest {
    @Test fun weekdayIsTheShanghaiDateEvenWestOfUtc8() {
        val saved = TimeZone.getDefault()
        try {
            // The default zone is set west of UTC+8, yet the test still expects the weekday of the
            // date as read in Asia/Shanghai. An unparsable date gives an empty string.
            TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
            assertEquals("周三", ForecastDay(date = "2026-12-16").weekday)
            assertEquals("", ForecastDay(date = "not a date").weekday)
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test fun tideTypeAndActivityFollowTheDaysRange() {
        // The spring day ranges 3.5 m between its peaks and the neap day 1.0 m. A single peak
        // gives no type at all.
        val spring = ForecastDay(peakPoints = listOf(PeakPoint(300, 4.0, 1), PeakPoint(660, 0.5, 0)))
        assertEquals("大潮", spring.tideType); assertEquals("活汛", spring.tideActivity)
        val neap = ForecastDay(peakPoints = listOf(PeakPoint(300, 2.0, 1), PeakPoint(660, 1.0, 0)))
        assertEquals("小潮", neap.tideType); assertEquals("死汛", neap.tideActivity)
        assertEquals("", ForecastDay(peakPoints = listOf(PeakPoint(300, 2.0, 1))).tideType)
    }

    @Test fun fishScoreIsHighAtFullMoonAndLowAtQuarter() {
        assertEquals(80, ForecastDay(date = "2024-12-15").fishingScore)
        assertEquals(35, ForecastDay(date = "2024-12-08").fishingScore)
    }

    @Test fun interpolatedHeightBetweenHalfHourSamples() {
        val day = ForecastDay(halfHourly = listOf(0.0, 1.0, 3.0))
        // 0.75 h is sample index 1.5, halfway between 1.0 and 3.0, so the result is 2.0. 5 h lies
        // past the last sample and is held at 3.0. A list with only one sample gives 0.0.
        assertEquals(2.0, day.interpolatedHeight(0.75), 1e-9)
        assertEquals(3.0, day.interpolatedHeight(5.0), 1e-9)
        assertEquals(0.0, ForecastDay(halfHourly = listOf(1.0)).interpolatedHeight(0.5), 1e-9)
    }

    @Test fun dayTideDataFromAResponse() {
        val resp = TideResponse(data = TideDataBody(
            peakPoints = listOf(PeakPoint(605, 3.4, 1), PeakPoint(980, 0.6, 0)),
            tidePoints = listOf(TidePoint(20, 1.2), TidePoint(0, 1.0), TidePoint(40, 1.4))
        ))
        val day = resp.toDayTideData("2026-12-16")!!
        // Minutes since midnight become clock times, so 605 reads 10:05 and 980 reads 16:20. The
        // out-of-order points come back sorted by minute, and their 20-minute step is kept.
        assertEquals(listOf(TideEvent("10:05", 3.4, true), TideEvent("16:20", 0.6, false)), day.tideEvents)
        assertEquals(listOf(1.0, 1.2, 1.4), day.rawHeights)
        assertEquals(20, day.rawIntervalMin)
        assertEquals(null, TideResponse().toDayTideData("2026-12-16"))
    }

    @Test fun compoundWindDirectionsComeFirst() {
        // 东北风 contains 北风, so the compound name must be matched first to give 45 rather than 0.
        assertEquals(45f, windDirToDeg("东北风"))
        assertEquals(0f, windDirToDeg("北风"))
    }
}
