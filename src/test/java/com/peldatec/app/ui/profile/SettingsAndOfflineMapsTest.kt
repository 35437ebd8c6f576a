/*
 * Drives the profile screens through the Compose rule that AppTest provides. One test flips the
 * only toggleable on the settings screen and measures the "加大字号" label's height. It checks that
 * the height follows the switch, and that the switch and height survive the preference write and
 * an activity recreate. The other test favourites the first loaded station so its tiles download.
 * It then follows the offline-maps list through progress, a disk scan, a delete and a redownload.
 * Each wait polls app state or the semantics tree with a timeout.
 */
package com.peldatec.app.ui.profile

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.peldatec.app.AppTest
import com.peldatec.app.data.local.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// Wide enough that the large-font step is not lost in the scale's lower clamp.
@Config(qualifiers = "w400dp-h800dp")
class SettingsAndOfflineMapsTest : AppTest() {
    /**
     * Counts matching nodes instead of asserting one, so it neither fails on absent text nor on
     * text shown twice; waitUntil conditions depend on that.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Text is measured by its font only with native graphics.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun largeFontResizesTheScreenAtOnceAndIsKeptAfterARestart() {
        openProfile()
        rule.onNodeWithText("设置").performClick()
        // A lambda, so each call re-reads the bounds after recomposition.
        val height = { rule.onNodeWithText("加大字号").fetchSemanticsNode().boundsInRoot.height }
        val large = height()
        // The switch starts on, so the first measured height is the large one.
        rule.onNode(isToggleable()).assertIsOn().performClick().assertIsOff()
        val small = height()
        assertTrue(small < large)
        rule.onNode(isToggleable()).performClick().assertIsOn()
        // Turning the switch back on must give exactly the first height, not just a larger one.
        assertEquals(large, height())
        rule.onNode(isToggleable()).performClick()
        assertFalse(PrefsManager(app).largeFontEnabled)
        // The recreated activity must read the saved preference back: switch off, small height.
        rule.activityRule.scenario.recreate()
        rule.onNode(isToggleable()).assertIsOff()
        assertEquals(small, height())
    }

    @Test fun offlineMapsShowProgressThenTheStationToScanDeleteAndRedownload() {
        rule.waitUntil(10_000) { app.appRepo.allStations.value.isNotEmpty() }
        val st = app.appRepo.allStations.value.first()
        openProfile()
        rule.onNodeWithText("离线地图").performClick()
        rule.onNodeWithText("暂无离线地图").assertExists()
        // A new favourite's tiles download; the progress shows while they come in.
        var favourite = false
        rule.waitUntil(20_000) {
            // The toggle runs once, on the first poll, so watching for the progress text and "%"
            // starts right after it.
            if (!favourite) app.appRepo.toggleFavorite(st).also { favourite = true }
            shows("下载中") && rule.onAllNodes(hasText("%", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        // The download counts as done once the station's name is listed and "下载中" is gone.
        rule.waitUntil(60_000) { shows(st.name) && !shows("下载中") }
        rule.onNodeWithText("天 · ", substring = true).assertExists()
        rule.onNodeWithText("扫描磁盘").performClick()
        // After the scan the station's name matches two nodes.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(st.name).fetchSemanticsNodes().size == 2 }

        // onNodeWithContentDescription fails unless exactly one "删除" node exists.
        rule.onNodeWithContentDescription("删除").performClick()
        rule.onNodeWithText("暂无离线地图").assertExists()
        rule.onNodeWithText("已删除").assertExists()
        rule.onNodeWithText("重新下载").performClick()
        rule.onNodeWithText("已删除").assertDoesNotExist()
        rule.waitUntil(60_000) { !shows("暂无离线地图") && !shows("下载中") }
        rule.onNodeWithText("天 · ", substring = true).assertExists()
    }
}
