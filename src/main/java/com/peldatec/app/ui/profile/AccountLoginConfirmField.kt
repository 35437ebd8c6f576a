package com.peldatec.app.ui.profile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 确认密码输入框，在 AnimatedVisibility 内显示 */
private class AccountLoginConfirmField(
    private val scale: Float,
    private val confirmPassword: MutableState<String>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Writes each keystroke into the caller's state; isPassword masks the input.
        AccountField(
            value = confirmPassword.value,
            onValueChange = { confirmPassword.value = it },
            label = "确认密码",
            placeholder = "再次输入密码",
            scale = scale,
            isPassword = true
        )
    }
}
