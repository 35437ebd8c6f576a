/*
 * Exercises each way into an account from the login screen against the shared TestServer: the
 * agreement gate, WeChat answers handed to the entry activity, one-tap login with the device
 * number, phone and code, and registering a username. Each test opens the profile with
 * openProfile, taps 登录 / 注册, ticks the agreement with agree, then uses one method and waits with
 * waitForProfileShowing for the resulting nickname. Phone numbers and names come from newPhone, so
 * the accounts the server keeps for the whole run never clash between tests.
 */
package com.peldatec.app.ui.profile

import android.Manifest
import android.telephony.TelephonyManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.peldatec.app.AppTest
import com.peldatec.app.TestGraph
import com.peldatec.app.TestServer
import com.peldatec.app.installWechat
import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.ui.Screen
import com.peldatec.app.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    private val server = TestServer.server

    private fun openLogin() {
        openProfile()
        rule.onNodeWithText("登录 / 注册").performClick()
        rule.onNodeWithText("选择登录方式").assertExists()
    }

    /** Taps the card's own agreement line (its left edge, away from the two links). */
    private fun agree() {
        // Several nodes may carry the notice text; the first one is scrolled into view, then
        // tapped 2 px in from its left edge at mid height.
        rule.onAllNodesWithText("注册即代表同意", substring = true)[0].performScrollTo()
            .performTouchInput { click(Offset(2f, centerY)) }
    }

    /**
     * Finds an editable field by its placeholder text.
     */
    private fun field(placeholder: String) = rule.onNode(hasSetTextAction() and hasText(placeholder))
    /**
     * Editable fields by position in tree order, for the forms found by index below.
     */
    private fun input(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /**
     * Two waits: one for the navigation to PROFILE, then one for the profile's content, since the
     * text can appear after the screen switches.
     */
    private fun waitForProfileShowing(text: String) {
        rule.waitUntil(15_000) { nav.screen.value == Screen.PROFILE }
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun theAgreementToggleGatesTheLoginButtons() {
        openLogin()
        // With the box unticked, each button is tapped once and must do nothing.
        listOf("💬  微信一键登录", "🔑  账号密码登录", "手机号登录").forEach {
            rule.onNodeWithText(it).performScrollTo().performClick()
        }
        rule.onNodeWithText("请先安装微信").assertDoesNotExist()
        rule.onNodeWithText("获取验证码").assertDoesNotExist()
        assertEquals(Screen.LOGIN, nav.screen.value)
        agree()
        // WeChat isn't installed here, so the enabled button answers with that.
        rule.onNodeWithText("💬  微信一键登录").performScrollTo().performClick()
        rule.onNodeWithText("请先安装微信").assertExists()
        // With the box ticked, the phone button opens the code form.
        rule.onNodeWithText("手机号登录").performScrollTo().performClick()
        rule.onNodeWithText("获取验证码").assertExists()
        // agree toggles: this second tap unticks the box, so the account button below leaves the
        // screen on LOGIN.
        agree()
        rule.onNodeWithText("🔑  账号密码登录").performScrollTo().performClick()
        assertEquals(Screen.LOGIN, nav.screen.value)
        // A third tap ticks it again, and the account login opens.
        agree()
        rule.onNodeWithText("🔑  账号密码登录").performScrollTo().performClick()
        rule.onNodeWithText("账号登录").assertExists()
    }

    /** WeChat's part: it answers the app's entry activity once the user has decided. */
    private fun wechatAnswers(resp: SendAuth.Resp) =
        Robolectric.buildActivity(WXEntryActivity::class.java).create().get().onResp(resp)

    @Test fun wechatLoginTakesTheCodeTheWechatAppSendsBack() {
        // Makes WeChat appear installed to the app, so the button starts a WeChat request instead
        // of showing the install notice.
        installWechat(app)
        openLogin()
        agree()
        rule.onNodeWithText("💬  微信一键登录").performScrollTo().performClick()
        // Each run sends a fresh code, built the same way as the fresh numbers.
        wechatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-" + newPhone() })
        waitForProfileShowing("微信钓友")
        rule.onNodeWithText("退出登录").assertExists()
        // The login replaced the profile it was opened from: one back reaches home.
        rule.onNodeWithText("返回").performClick()
        assertEquals(Screen.HOME, nav.screen.value)
    }

    @Test fun wechatCancelledByTheUserShowsNoError() {
        installWechat(app)
        openLogin()
        agree()
        rule.onNodeWithText("💬  微信一键登录").performScrollTo().performClick()
        // A cancel by the user leaves LOGIN with no error text.
        wechatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        rule.waitForIdle()
        rule.onNodeWithText("微信授权失败，请稍后重试").assertDoesNotExist()
        assertEquals(Screen.LOGIN, nav.screen.value)
        // Any other refusal is shown.
        rule.onNodeWithText("💬  微信一键登录").performScrollTo().performClick()
        wechatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED })
        rule.onNodeWithText("微信授权失败，请稍后重试").assertExists()
    }

    @Test fun oneTapLoginUsesTheDevicesNumber() {
        val phone = newPhone()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The number carries a +86 prefix and a space, yet the profile must show it bare.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("+86 $phone")
        // The app sets up the one-tap SDK half a second after it starts.
        rule.waitUntil(10_000) { letTimePass(100); PrefsManager(app).aliyunSdkSecret.isNotBlank() }
        openLogin()
        agree()
        rule.onNodeWithText("更多登录方式").performScrollTo().performClick()
        rule.onNodeWithText("📱  本机号码一键登录").performScrollTo().performClick()
        // The nickname is 钓友 plus the number's last four digits.
        waitForProfileShowing("钓友" + phone.takeLast(4))
        rule.onNodeWithText(phone).assertExists()
    }

    @Test fun aFailedOneTapOpensTheCodeForm() {
        openLogin()
        agree()
        rule.onNodeWithText("更多登录方式").performScrollTo().performClick()
        // No permission to read the device's number: one-tap fails and the code form takes over.
        rule.onNodeWithText("📱  本机号码一键登录").performScrollTo().performClick()
        // The form shows the one-tap failure notice above the code form.
        rule.onNodeWithText("一键登录: ", substring = true).assertExists()
        rule.onNodeWithText("获取验证码").assertExists()
    }

    @Test fun aDetectedNumberLongerThanElevenDigitsCanBeShortened() {
        // 15 digits: 0086 followed by an 11-digit newPhone.
        val long = "0086" + newPhone()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number(long)
        openLogin()
        agree()
        rule.onNodeWithText("手机号登录").performScrollTo().performClick()
        // The detected number is prefilled in the phone field; replacing it with one digit fewer
        // must leave the 14-digit text in the field.
        rule.onNode(hasSetTextAction() and hasText(long)).performTextReplacement(long.dropLast(1))
        rule.onNode(hasSetTextAction() and hasText(long.dropLast(1))).assertExists()
    }

    @Test fun otpLoginWithTheCodeTheServerSent() {
        val phone = newPhone()
        openLogin()
        agree()
        rule.onNodeWithText("手机号登录").performScrollTo().performClick()
        field("输入手机号").performTextInput(phone)
        rule.onNodeWithText("获取验证码").performScrollTo().performClick()
        // Waits for the server to record a code for this number, then types that code back.
        rule.waitUntil(10_000) { server.lastOtp(phone) != null }
        field("验证码").performTextInput(server.lastOtp(phone))
        rule.onNodeWithText("登录").performScrollTo().performClick()
        waitForProfileShowing("钓友" + phone.takeLast(4))
    }

    @Test fun registerChecksTheUsernameThenTheAccountLogsInAgain() {
        val taken = "taken_" + newPhone().takeLast(8)
        // The name is registered directly through the API, so the form meets it as already taken.
        runBlocking { TestGraph().api.registerAccount(mapOf("username" to taken, "password" to "secret1")) }
        val name = "angler_" + newPhone().takeLast(8)
        openLogin()
        agree()
        rule.onNodeWithText("🔑  账号密码登录").performScrollTo().performClick()
        rule.onNodeWithText("注册").performClick()
        input(0).performTextInput(taken)
        // The availability answer shows only after main-looper time passes, so time advances 100
        // ms per poll until 用户名已被占用 appears.
        rule.waitUntil(10_000) { letTimePass(100); rule.onAllNodesWithText("用户名已被占用").fetchSemanticsNodes().isNotEmpty() }
        input(0).performTextReplacement(name)
        input(1).performTextInput("secret1")
        input(2).performTextInput("secret2")
        // The second 注册 node is the form's submit button.
        rule.onAllNodesWithText("注册")[1].performScrollTo().performClick()
        rule.onNodeWithText("两次密码不一致").assertExists()
        // Replacing the username also cleared the taken warning.
        rule.onNodeWithText("用户名已被占用").assertDoesNotExist()
        input(2).performTextReplacement("secret1")
        rule.onAllNodesWithText("注册")[1].performScrollTo().performClick()
        waitForProfileShowing(name)

        // Logs out, reopens the profile, and logs in again through the account form with the same
        // name and password; [1] again skips the first 登录 text.
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        rule.runOnIdle { nav.navigate(Screen.PROFILE) }
        rule.onNodeWithText("登录 / 注册").performClick()
        agree()
        rule.onNodeWithText("🔑  账号密码登录").performScrollTo().performClick()
        input(0).performTextInput(name)
        input(1).performTextInput("secret1")
        rule.onAllNodesWithText("登录")[1].performScrollTo().performClick()
        waitForProfileShowing(name)
    }
}
