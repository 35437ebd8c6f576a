/*
 * Exercises TideAuthRepository and LoginViewModel against the test server. It covers OTP, account
 * and password login, the username check, and what a newly built repository does at start with a
 * stored token. The OTP is read back from the server with lastOtp, so no code is typed.
 */
package com.peldatec.app.data.repository

import android.app.Application
import android.os.Looper
import com.peldatec.app.TestGraph
import com.peldatec.app.ui.profile.LoginViewModel_Factory
import com.peldatec.app.waitFor
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TideAuthRepositoryTest {
    private val g = TestGraph()
    private val auth = g.authRepo
    private val vm = LoginViewModel_Factory.newInstance(auth)

    /**
     * Sends a code, then verifies it with the one the server recorded for that phone, and returns
     * the logged-in user.
     */
    private fun otpLogin(phone: String) = runBlocking {
        auth.sendOtp(phone)
        auth.verifyOtp(phone, g.server.lastOtp(phone))
    }

    @Test fun otpLoginStoresTheSession() {
        val user = otpLogin("13800000101")
        assertEquals("13800000101", user.phone)
        assertTrue(auth.isLoggedIn.value)
        assertEquals(user, auth.currentUser.value)
        assertEquals("13800000101", g.prefs.userPhone)
        assertTrue(!g.prefs.token.isNullOrBlank())
    }

    @Test fun registerAndLoginShowTheServersErrorText() {
        vm.registerAccount("angler_01", "secret1")
        waitFor(what = "registered") { auth.isLoggedIn.value }
        auth.logout()
        // The names differ only in case, and the server still treats the name as taken.
        vm.registerAccount("ANGLER_01", "secret1")
        // The view model exposes the server's own error text, so the test matches it exactly.
        waitFor(what = "taken") { vm.error.value == "用户名已被占用" }
        vm.loginWithAccount("angler_01", "wrong!")
        waitFor(what = "refused") { vm.error.value == "用户名或密码错误" }
        assertFalse(auth.isLoggedIn.value)
        vm.loginWithAccount("angler_01", "secret1")
        waitFor(what = "login") { auth.isLoggedIn.value }
        assertEquals("angler_01", auth.currentUser.value?.nickname)
    }

    @Test fun usernameCheckNamesATakenName() {
        runBlocking { auth.registerAccount("taken_01", "secret1") }
        vm.onUsernameChanged("Taken_01")
        // Advances the main looper's clock by 500 ms before polling; the hint then arrives from a
        // call made off the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitFor(what = "hint") { vm.usernameHint.value != null }
        assertEquals("用户名已被占用", vm.usernameHint.value)
    }

    @Test fun meRefreshAtStartBringsTheVipFlag() {
        otpLogin("13800000102")
        assertFalse(auth.isVip.value)
        g.server.setVip("13800000102", true, "2030-12-31")
        // A new repository on the same prefs acts as an app restart. Its start-up refresh brings
        // both the VIP flag and the expiry.
        val restarted = TideAuthRepository_Factory.newInstance(g.api, g.prefs)
        waitFor(what = "vip") { restarted.isVip.value }
        assertEquals("2030-12-31", restarted.currentUser.value?.vipExpiryAt)
    }

    @Test fun aRejectedTokenLogsTheUserOut() {
        g.prefs.token = "expired"
        val restarted = TideAuthRepository_Factory.newInstance(g.api, g.prefs)
        // A stored token counts as logged in at once. The logout follows only when the server
        // rejects the token, and the token is then cleared.
        assertTrue(restarted.isLoggedIn.value)
        waitFor(what = "logout") { !restarted.isLoggedIn.value }
        assertNull(g.prefs.token)
    }
}
