package com.peldatec.app.ui.satellite

import androidx.compose.ui.geometry.Offset
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.peldatec.app.AppTest
import com.peldatec.app.TestServer
import com.peldatec.app.ui.profile.nav
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SatelliteHistoryTest : AppTest() {
    /** A pixel of the tile viewer as the screen draws it (left of the timeline). */
    private fun viewerPixel(): Int {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / 3, view.height / 2)
    }

    @Test fun historyOpensOnTheNewestDateAndStepsBackADate() {
        val views = { TestServer.server.events().count { it == "satellite_history" } }
        val before = views()
        rule.waitUntil(10_000) { app.appRepo.allStations.value.isNotEmpty() }
        val st = app.appRepo.allStations.value.first()
        val tiles = ViewModelProvider(rule.activity)[SatelliteHistoryViewModel::class.java].tileManager
        app.appRepo.toggleFavorite(st)
        rule.waitUntil(60_000) { tiles.downloadedStations.value.any { it.stationId == "gs_${st.id}" } }
        val dates = tiles.downloadedStations.value.single().dates.sorted()
        // Detail's 潮流 tab opens it this way.
        rule.runOnIdle { nav.openSatelliteHistory("gs_${st.id}") }
        rule.onNodeWithText(st.name).assertExists()
        rule.onNodeWithText(dates.last().replace('-', '/')).assertExists()
        // The downloaded tiles fill the black viewer (left of the timeline).
        rule.waitUntil(10_000) { viewerPixel() !in listOf(0xFF000000.toInt(), 0xFF1F1F1F.toInt()) }
        // The up arrow sits just above the timeline's first year.
        rule.onAllNodesWithText(dates.first().take(4))[0].performTouchInput { click(Offset(centerX, -8f)) }
        rule.onNodeWithText(dates[dates.size - 2].replace('-', '/')).assertExists()
        rule.waitUntil(10_000) { views() > before }
        // Zoomed in three times and panned up as far as it goes, the tiles still fill the viewer.
        rule.onRoot().performTouchInput {
            pinch(center - Offset(30f, 0f), center - Offset(90f, 0f), center + Offset(30f, 0f), center + Offset(90f, 0f))
        }
        rule.onRoot().performTouchInput { swipeUp(centerY + 150f, centerY - 150f) }
        rule.waitUntil(10_000) { viewerPixel() !in listOf(0xFF000000.toInt(), 0xFF1F1F1F.toInt()) }
    }
}
