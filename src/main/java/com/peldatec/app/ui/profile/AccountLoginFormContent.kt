/*
 * Renders a combined sign-in and sign-up form whose state is owned by the caller: every field, the
 * mode flag and the password-visibility flag arrive as MutableState, and the loading, error and
 * username-hint values arrive as read-only State. The mode flag decides which fields show, where
 * username edits go and which model method the submit button calls. Empty fields and mismatched
 * passwords are caught locally before the model is called, and the model reports back only through
 * the loading, error and hint states. Every dimension is multiplied by scale, so a scale of 1.5
 * turns the 20 dp outer padding into 30 dp.
 */
package com.peldatec.app.ui.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.TideTextSecondary

/**
 * Because all values are hoisted, typed text survives mode switches and recomposition here;
 * nothing in this function resets the username, password or confirm fields.
 */
@Composable
fun ColumnScope.AccountLoginFormContent(
    scale: Float,
    model: LoginViewModel,
    isLoginState: MutableState<Boolean>,
    usernameState: MutableState<String>,
    usernameHintState: State<String?>,
    passwordState: MutableState<String>,
    confirmPasswordState: MutableState<String>,
    isLoadingState: State<Boolean>,
    errorState: State<String?>,
    passwordHiddenState: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding((20f * scale).dp),
        verticalArrangement = Arrangement.spacedBy((14f * scale).dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Login / register mode toggle
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape((10f * scale).dp))
                .background(Color(0xFFF2F2F7))
                .padding((3f * scale).dp),
            horizontalArrangement = Arrangement.spacedBy((3f * scale).dp),
            verticalAlignment = Alignment.Top,
        ) {
            // List order puts login on the left. A segment is styled as selected when its mode
            // equals isLoginState.value.
            listOf(true to "登录", false to "注册").forEach { (mode, label) ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape((8f * scale).dp))
                        .background(if (isLoginState.value == mode) Color.White else Color.Transparent)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            // Tapping either segment, including the one already selected, also
                            // clears the model's error and username hint, so a message raised in
                            // one mode never lingers into the other.
                            isLoginState.value = mode
                            model.clearError()
                            model.clearUsernameHint()
                        }
                        .padding(vertical = (8f * scale).dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (isLoginState.value == mode) Color(0xFF1A1A33) else TideTextSecondary,
                        fontSize = (13f * scale).sp,
                        fontWeight = if (isLoginState.value == mode) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // In register mode every keystroke is forwarded to model.onUsernameChanged, which is
            // the only path that can fill usernameHintState; in login mode only the local value
            // changes.
            AccountField(
                label = "账号",
                placeholder = "请输入用户名",
                value = usernameState.value,
                onValueChange = {
                    usernameState.value = it
                    if (!isLoginState.value) model.onUsernameChanged(it)
                },
                scale = scale,
            )

            // The hint is copied to a local so the null check can smart-cast it, and it is drawn
            // only in register mode even if the model still holds one.
            val hint = usernameHintState.value
            if (!isLoginState.value && hint != null) {
                Text(
                    text = hint,
                    fontSize = (11f * scale).sp,
                    color = Color(0xFFFF3B30),
                    modifier = Modifier.padding(start = (4f * scale).dp, top = (3f * scale).dp),
                )
            }
        }

        // This field's masking follows the toggle below, while the confirm field always passes
        // true, so showing the password never reveals the confirmation.
        AccountField(
            label = "密码",
            placeholder = "请输入密码",
            value = passwordState.value,
            onValueChange = { passwordState.value = it },
            scale = scale,
            isPassword = passwordHiddenState.value,
        )
        // 切换密码明文显示
        Text(
            text = if (passwordHiddenState.value) "显示密码" else "隐藏密码",
            modifier = Modifier
                .align(Alignment.End)
                .clickable { passwordHiddenState.value = !passwordHiddenState.value },
            color = AccountPurple,
            fontSize = (12f * scale).sp,
        )

        // The confirm field exists only in register mode; its text stays in confirmPasswordState
        // while hidden and reappears when the user switches back.
        AnimatedVisibility(
            visible = !isLoginState.value,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            AccountField(
                label = "再次输入密码",
                placeholder = "请再次输入密码",
                value = confirmPasswordState.value,
                onValueChange = { confirmPasswordState.value = it },
                scale = scale,
                isPassword = true,
            )
        }

        // Clicks are disabled while loading, so a second submit cannot start while a request is in
        // flight.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape((14f * scale).dp))
                .background(AccountPurple)
                .clickable(enabled = !isLoadingState.value) {
                    // The previous error is cleared first, so after a passing check the message
                    // stays null until the model sets a new one.
                    model.clearError()
                    // isBlank rejects whitespace-only input, so a password of three spaces fails
                    // here. Values that pass are sent untrimmed.
                    if (usernameState.value.isBlank() || passwordState.value.isBlank()) {
                        model.setError("用户名和密码不能为空")
                        return@clickable
                    }
                    // The confirmation is compared only when registering; in login mode a stale or
                    // mismatched confirm value is ignored.
                    if (!isLoginState.value && passwordState.value != confirmPasswordState.value) {
                        model.setError("两次密码不一致")
                        return@clickable
                    }
                    // Only one model call runs per valid tap, chosen by the current mode. Any
                    // failure comes back through errorState rather than to this lambda.
                    if (isLoginState.value) {
                        model.loginWithAccount(usernameState.value, passwordState.value)
                    } else {
                        model.registerAccount(usernameState.value, passwordState.value)
                    }
                }
                .padding(vertical = (16f * scale).dp),
            contentAlignment = Alignment.Center,
        ) {
            // While loading, the spinner takes the label's place. Its 20 dp size scales with the
            // rest of the layout, so the button keeps roughly the same height.
            if (isLoadingState.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size((20f * scale).dp),
                    color = Color.White,
                    strokeWidth = (2f * scale).dp,
                )
            } else {
                Text(
                    text = if (isLoginState.value) "登录" else "注册",
                    color = Color.White,
                    fontSize = (16f * scale).sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // The error is read into a local for the smart cast. It covers both the local validation
        // messages and whatever the model sets, and it is centred under the submit button.
        val err = errorState.value
        if (err != null) {
            Text(
                text = err,
                color = Color(0xFFFF3B30),
                fontSize = (12f * scale).sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}
