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
    // These accessors read each State at the point of use. The click handlers below therefore see
    // the values current at click time, not the ones captured at composition.
    fun isLogin() = isLoginState.value
    fun username() = usernameState.value
    fun usernameHint() = usernameHintState.value
    fun password() = passwordState.value
    fun confirmPassword() = confirmPasswordState.value
    fun isLoading() = isLoadingState.value
    fun error() = errorState.value
    fun passwordHidden() = passwordHiddenState.value

    // All sizes scale linearly. For example, scale 1.5 gives 30dp padding and 21dp spacing.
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
            // equals isLogin().
            listOf(true to "登录", false to "注册").forEach { (mode, label) ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape((8f * scale).dp))
                        .background(if (isLogin() == mode) Color.White else Color.Transparent)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            // Switching mode clears the error and the username hint, so a message
                            // from one mode never shows in the other.
                            isLoginState.value = mode
                            model.clearError()
                            model.clearUsernameHint()
                        }
                        .padding(vertical = (8f * scale).dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (isLogin() == mode) Color(0xFF1A1A33) else TideTextSecondary,
                        fontSize = (13f * scale).sp,
                        fontWeight = if (isLogin() == mode) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }

        // Zero spacing keeps the hint directly under the username field instead of 14dp away.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The username is only reported to the model in register mode, which is the only mode
            // that displays the hint.
            AccountField(
                label = "账号",
                placeholder = "请输入用户名",
                value = username(),
                onValueChange = {
                    usernameState.value = it
                    if (!isLogin()) model.onUsernameChanged(it)
                },
                scale = scale,
            )

            val hint = usernameHint()
            // A hint held by the model stays hidden in login mode, even when it is not null.
            if (!isLogin() && hint != null) {
                Text(
                    text = hint,
                    fontSize = (11f * scale).sp,
                    color = Color(0xFFFF3B30),
                    modifier = Modifier.padding(start = (4f * scale).dp, top = (3f * scale).dp),
                )
            }
        }

        AccountField(
            label = "密码",
            placeholder = "请输入密码",
            value = password(),
            onValueChange = { passwordState.value = it },
            scale = scale,
            isPassword = passwordHidden(),
        )
        // 切换密码明文显示
        Text(
            text = if (passwordHidden()) "显示密码" else "隐藏密码",
            modifier = Modifier
                .align(Alignment.End)
                .clickable { passwordHiddenState.value = !passwordHidden() },
            color = AccountPurple,
            fontSize = (12f * scale).sp,
        )

        // Hiding the field in login mode keeps confirmPasswordState, so its text returns when
        // switching back to register.
        AnimatedVisibility(
            visible = !isLogin(),
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            AccountField(
                label = "再次输入密码",
                placeholder = "请再次输入密码",
                value = confirmPassword(),
                onValueChange = { confirmPasswordState.value = it },
                scale = scale,
                isPassword = true,
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape((14f * scale).dp))
                .background(AccountPurple)
                .clickable(enabled = !isLoading()) {
                    // The error is cleared before validating, so a stale message disappears once a
                    // submit passes the checks. Whitespace-only input counts as blank, but values
                    // are sent untrimmed.
                    model.clearError()
                    if (username().isBlank() || password().isBlank()) {
                        model.setError("用户名和密码不能为空")
                        return@clickable
                    }
                    // The confirm field is only compared in register mode. In login mode its
                    // possibly stale value is ignored.
                    if (!isLogin() && password() != confirmPassword()) {
                        model.setError("两次密码不一致")
                        return@clickable
                    }
                    if (isLogin()) {
                        model.loginWithAccount(username(), password())
                    } else {
                        model.registerAccount(username(), password())
                    }
                }
                .padding(vertical = (16f * scale).dp),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the label while loading, so the button keeps its height.
            if (isLoading()) {
                CircularProgressIndicator(
                    modifier = Modifier.size((20f * scale).dp),
                    color = Color.White,
                    strokeWidth = (2f * scale).dp,
                )
            } else {
                Text(
                    text = if (isLogin()) "登录" else "注册",
                    color = Color.White,
                    fontSize = (16f * scale).sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        val err = error()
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
