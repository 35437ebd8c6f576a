/*
 * Checks the profile of a signed-in account: nickname, number and VIP expiry, logging out, and
 * deleting the account, both when deletion succeeds and when the server has already removed the
 * account. Accounts come from signIn with a fresh number. call reaches the server over HTTP with
 * the app's own bearer token, acting as a second client, so a test can check or change the account
 * behind the app's back.
 */
package com.peldatec.app.ui.profile

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.peldatec.app.AppTest
import com.peldatec.app.TestServer
import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.ui.Screen
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ProfileTest : AppTest() {
    private val server = TestServer.server

    /** A request to the server as another client holding the same token would make it. */
    private fun call(method: String, path: String, token: String) =
        (URL(server.baseUrl() + path).openConnection() as HttpURLConnection).run {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            responseCode.also { disconnect() }
        }

    @Test fun profileShowsTheNicknameAndTheVipExpiry() {
        val phone = newPhone()
        // VIP is set on the server before sign-in, so the profile shows it with its expiry.
        server.setVip(phone, true, "2030-01-31")
        signIn(phone)
        openProfile()
        rule.onNodeWithText("钓友" + phone.takeLast(4)).assertExists()
        rule.onNodeWithText(phone).assertExists()
        rule.onNodeWithText("有效期至：2030-01-31").assertExists()
        rule.onNodeWithText("已开通").assertExists()
    }

    @Test fun logOutLeavesTheProfileAndForgetsTheAccount() {
        signIn()
        openProfile()
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(Screen.HOME, nav.screen.value)
        assertFalse(app.authRepo.isLoggedIn.value)
        // The token is gone from the prefs too, not only from memory.
        assertEquals(null, PrefsManager(app).token)
        openProfile()
        rule.onNodeWithText("登录 / 注册").assertExists()
        rule.onNodeWithText("退出登录").assertDoesNotExist()
    }

    @Test fun deletingTheAccountRemovesItAndProfileOpensAgainAfterwards() {
        signIn()
        val token = app.authRepo.token!!
        openProfile()
        rule.onNodeWithText("注销账号").performScrollTo().performClick()
        rule.onNodeWithText("确认注销").performClick()
        rule.waitUntil(10_000) { nav.screen.value == Screen.HOME }
        assertFalse(app.authRepo.isLoggedIn.value)
        // The old token now gets 401 from the server.
        assertEquals(401, call("GET", "api/user/me", token))
        // The finished deletion must not send the next visit straight back.
        openProfile()
        rule.onNodeWithText("登录 / 注册").assertExists()
        assertEquals(Screen.PROFILE, nav.screen.value)
    }

    /**
     * The same flow runs twice, once for each way of closing the dialog.
     */
    @Test fun aFailedDeletionShowsAnErrorDialogThatCloses() {
        // 确定 closes it, and so does back.
        listOf({ rule.onNodeWithText("确定").performClick() },
            { rule.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() } }).forEach { close ->
            signIn()
            openProfile()
            rule.onNodeWithText("注销账号").performScrollTo().performClick()
            // Deleted meanwhile from another device: the app's own request now fails.
            assertEquals(200, call("DELETE", "api/user/account", app.authRepo.token!!))
            rule.onNodeWithText("确认注销").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("注销失败").fetchSemanticsNodes().isNotEmpty() }
            close()
            rule.onNodeWithText("注销失败").assertDoesNotExist()
            // Closing the error leaves the user on PROFILE.
            assertEquals(Screen.PROFILE, nav.screen.value)
        }
    }
}
