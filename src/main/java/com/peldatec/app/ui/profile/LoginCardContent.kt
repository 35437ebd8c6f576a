/*
 * Draws the login card's body: a tappable consent notice, a WeChat sign-in button, an
 * account-password entry, a phone-login entry, a collapsible "more options" section and an error
 * line. Login state lives in caller-owned State holders and in the LoginViewModel, so this
 * composable only reads and flips flags. The agreed flag gates each entry button's clickable, and
 * the WeChat and phone buttons also dim while it is false. The showMoreOptions and showOtpFallback
 * flags are shared with LoginOtpFallback, which is shown inside the animated section. Errors flow
 * through vm.clearError/vm.setError and come back here through the error State.
 */
package com.peldatec.app.ui.profile

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.components.SfIconPhone
import com.peldatec.app.ui.theme.TideBlue
import com.peldatec.app.ui.theme.TideTextSecondary
import com.peldatec.app.wxapi.WechatHelper

/**
 * Column 内容：协议同意 + 微信一键登录（始终可见）+ 账号密码登录 + 手机号登录 + 更多登录方式（可折叠）+ 错误提示
 */
@Composable
internal fun ColumnScope.LoginCardContent(
    scale: Float,
    vm: LoginViewModel,
    onAccountLoginClick: () -> Unit,
    showMoreOptions: MutableState<Boolean>,
    ctx: Context,
    showOtpFallback: MutableState<Boolean>,
    isLoading: State<Boolean>,
    error: State<String?>,
    agreed: MutableState<Boolean>,
) {
    // Every size is multiplied by scale, so the whole card grows or shrinks together; for example,
    // scale 1.5 gives 30dp padding and 24dp gaps between children.
    Column(
        modifier = Modifier.padding((20 * scale).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy((16 * scale).dp),
    ) {
        // The notice is rebuilt on every recomposition that reads agreed.value, so its colours
        // switch as soon as the flag flips.
        val privacyText = buildAnnotatedString {
            // While agreed is false every span is red, marking the notice as the step still
            // required. The same flag enables the login buttons below.
            withStyle(SpanStyle(color = if (!agreed.value) Color.Red else TideTextSecondary.copy(alpha = 0.7f))) {
                append("注册即代表同意")
            }
            // Each link's style takes the same agreed check as the plain spans, so the links turn
            // red with the rest of the notice instead of staying blue.
            withLink(LinkAnnotation.Url(
                "https://www.harborapp.example/terms",
                TextLinkStyles(SpanStyle(color = if (!agreed.value) Color.Red else TideBlue))
            )) { append("《用户协议》") }
            withStyle(SpanStyle(color = if (!agreed.value) Color.Red else TideTextSecondary.copy(alpha = 0.7f))) { append("和") }
            withLink(LinkAnnotation.Url(
                "https://www.harborapp.example/privacy",
                TextLinkStyles(SpanStyle(color = if (!agreed.value) Color.Red else TideBlue))
            )) { append("《隐私政策》") }
        }
        // Tapping anywhere on the notice toggles agreement, so a second tap withdraws consent and
        // disables the buttons again.
        Text(
            privacyText,
            modifier = Modifier.fillMaxWidth().clickable { agreed.value = !agreed.value },
            style = TextStyle(fontSize = (12 * scale).sp),
            textAlign = TextAlign.Center
        )

        // ── 分隔提示 ──
        Text(
            text = "选择登录方式",
            color = TideTextSecondary,
            fontSize = (13 * scale).sp,
        )

        // ── 主入口：微信一键登录 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape((14 * scale).dp))
                .background(if (agreed.value) WechatGreen else WechatGreen.copy(alpha = 0.4f))
                .clickable(enabled = agreed.value) {
                    // Clearing first means an earlier message disappears as soon as the user
                    // retries, before any new outcome is known.
                    vm.clearError()
                    // When WeChat is not installed, the handler sets an error and returns, so no
                    // login request is sent.
                    if (!WechatHelper.isInstalled) {
                        vm.setError("请先安装微信")
                        return@clickable
                    }
                    // The callback receives a Result, and on success its code value is passed to
                    // vm.loginWithWechat, which does the actual sign-in.
                    WechatHelper.sendLoginRequest { result ->
                        result.onSuccess { code ->
                            vm.loginWithWechat(code)
                        }
                        // A failure shows an error unless its message contains the Chinese word
                        // for cancel or "cancel", so a user backing out sees nothing. With a null
                        // message, orFalse turns the check into false and the generic error is
                        // shown.
                        result.onFailure { e ->
                            // 用户主动取消授权时不提示错误
                            if (!e.message?.contains("取消").orFalse() &&
                                !e.message?.contains("cancel").orFalse()
                            ) {
                                vm.setError("微信授权失败，请稍后重试")
                            }
                        }
                    }
                }
                .padding(vertical = (16 * scale).dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "💬  微信一键登录",
                color = Color.White,
                fontSize = (16 * scale).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // ── 账号密码登录入口 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape((14 * scale).dp))
                .background(AccountPurple.copy(alpha = 0.07f))
                .border(
                    (1 * scale).dp,
                    AccountPurple.copy(alpha = 0.22f),
                    RoundedCornerShape((14 * scale).dp)
                )
                .clickable(enabled = agreed.value) { onAccountLoginClick() }
                .padding(vertical = (14 * scale).dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "🔑  账号密码登录",
                color = AccountPurple,
                fontSize = (15 * scale).sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // ── 手机号登录：打开「更多登录方式」里的验证码表单 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape((14 * scale).dp))
                .background(if (agreed.value) iOSBlue else iOSBlue.copy(alpha = 0.4f))
                .clickable(enabled = agreed.value) {
                    // Setting both flags opens the collapsible section and hands showOtpFallback =
                    // true to LoginOtpFallback in a single tap. Both values stay true until
                    // something resets them.
                    showMoreOptions.value = true
                    showOtpFallback.value = true
                }
                .padding(vertical = (14 * scale).dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy((6 * scale).dp)
            ) {
                SfIconPhone(Color.White, Modifier.size((15 * scale).dp))
                Text("手机号登录", color = Color.White, fontSize = (16 * scale).sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // ── 更多登录方式（可折叠）──
        val moreInteraction = remember { MutableInteractionSource() }
        // A null indication removes the ripple, and the interaction source is remembered so the
        // same instance is kept across recompositions.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = moreInteraction, indication = null) {
                    // Collapsing only clears showMoreOptions. showOtpFallback keeps its value, so
                    // reopening the section brings LoginOtpFallback back with the same flag.
                    showMoreOptions.value = !showMoreOptions.value
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // This box and the one on the closing side both have weight 1f, so they split the
            // leftover width equally and keep the label centred between two hairlines.
            Box(modifier = Modifier.weight(1f).height((0.5f * scale).dp).background(Color.Black.copy(alpha = 0.12f)))
            Text(
                text = "更多登录方式",
                modifier = Modifier.padding(horizontal = (6 * scale).dp),
                color = TideTextSecondary,
                fontSize = (12 * scale).sp,
            )
            // The arrow is turned 180 degrees while the section is open, so it points up when
            // expanded and down when collapsed.
            Text(
                text = "▾",
                modifier = Modifier.rotate(if (showMoreOptions.value) 180f else 0f),
                color = TideTextSecondary,
                fontSize = (10 * scale).sp,
            )
            Box(modifier = Modifier.weight(1f).height((0.5f * scale).dp).background(Color.Black.copy(alpha = 0.12f)))
        }

        // The section fades and expands on entry and fades and shrinks on exit, and the Column's
        // spacing moves the content below it smoothly.
        AnimatedVisibility(
            visible = showMoreOptions.value,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            // LoginOtpFallback gets the same agreed, isLoading and showOtpFallback holders, so
            // changes made inside it show up here on the next recomposition.
            LoginOtpFallback(scale, vm, ctx, showOtpFallback, isLoading, agreed)
        }

        // A null error draws nothing, and any non-null string, even an empty one, takes the final
        // row.
        error.value?.let {
            Text(
                text = it,
                color = Color(0xFFFF3B30),
                fontSize = (12 * scale).sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Maps a null Boolean to false, so a missing exception message counts as no match in the cancel
 * check.
 */
private fun Boolean?.orFalse() = this ?: false
