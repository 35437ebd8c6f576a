/*
 * Checks the VIP purchase flow against StoreBilling and the test server. Each test signs in with a
 * new phone number and reaches the VIP page from the profile pill. A purchase only decides whether
 * "支付未完成，请稍后重试" shows. isVip stays false until the server grants VIP.
 */
package com.peldatec.app.ui.vip

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.peldatec.app.AppTest
import com.peldatec.app.TestServer
import com.peldatec.app.stub.billing.StoreBilling
import com.peldatec.app.ui.profile.letTimePass
import com.peldatec.app.ui.profile.nav
import com.peldatec.app.ui.profile.newPhone
import com.peldatec.app.ui.profile.openProfile
import com.peldatec.app.ui.profile.signIn
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test

class VipTest : AppTest() {
    /**
     * StoreBilling is a singleton object, so a paid answer set by one test would otherwise carry
     * into later tests.
     */
    @After fun billingAnswersUnpaidAgain() = StoreBilling.setPaidForTest(false)

    /** Signed in without VIP, from the profile's VIP pill to the VIP page. */
    private fun openVip(phone: String) {
        signIn(phone)
        openProfile()
        rule.onNodeWithText("开通 VIP 解锁更多功能").assertExists()
        rule.onNodeWithText("立即开通").performClick()
        rule.onNodeWithText("功能对比").assertExists()
    }

    @Test fun anUnpaidPurchaseShowsThePayErrorAndNoVip() {
        openVip(newPhone())
        // Scrolls the button into view before clicking it.
        rule.onNodeWithText("立即开通 VIP").performScrollTo().performClick()
        rule.onNodeWithText("支付未完成，请稍后重试").assertExists()
        assertFalse(app.authRepo.isVip.value)
    }

    @Test fun aPaidPurchaseShowsVipOnceTheServerGrantsIt() {
        val phone = newPhone()
        StoreBilling.setPaidForTest(true)
        openVip(phone)
        rule.onNodeWithText("立即开通 VIP").performScrollTo().performClick()
        rule.onNodeWithText("支付未完成，请稍后重试").assertDoesNotExist()
        // A paid purchase alone does not grant VIP.
        assertFalse(app.authRepo.isVip.value)
        // The payment reaches the server, which grants VIP; the page then picks it up by itself.
        TestServer.server.setVip(phone, true, "2031-06-30")
        // Each poll lets 200 of time pass before reading isVip, giving the page's own refresh time
        // to fetch the server's grant.
        rule.waitUntil(10_000) { letTimePass(200); app.authRepo.isVip.value }
        rule.onNodeWithText("返回").performClick()
        // Back on the profile, the expiry set on the server is shown.
        rule.onNodeWithText("有效期至：2031-06-30").assertExists()
        rule.onNodeWithText("已开通").assertExists()
    }
}
