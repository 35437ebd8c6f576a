/*
 * Shows either a one-tap phone-number login button or the OTP form, switching on the caller-owned
 * showOtpFallback flag. Tapping the button clears the model error and starts one-tap login through
 * NumberAuthHelper when the context is an Activity. A returned token goes to
 * LoginViewModel.loginWithAliyunToken. An error, or a context that is not an Activity, sets the
 * flag so the OTP form appears. Cancelling the form clears the flag and brings the button back.
 */
package com.peldatec.app.ui.profile

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

/** 本机号码一键登录按钮；无法一键登录时切换到 OTP 验证码表单。 */
@Composable
internal fun AnimatedVisibilityScope.LoginOtpFallback(
    scale: Float,
    model: LoginViewModel,
    context: Context,
    showOtpFallback: MutableState<Boolean>,
    isLoading: State<Boolean>,
    agreed: State<Boolean>,
) {
    if (!showOtpFallback.value) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14f * scale.dp))
                .background(iOSBlue.copy(alpha = 0.08f))
                .border(1f * scale.dp, iOSBlue.copy(alpha = 0.25f), RoundedCornerShape(14f * scale.dp))
                .clickable(enabled = agreed.value) {
                    model.clearError()
                    val activity = context as? Activity
                    if (activity != null) {
                        // A one-tap error is shown as a prefixed message and opens the OTP form.
                        NumberAuthHelper.startOneKeyLogin(
                            activity,
                            onResult = { token -> model.loginWithAliyunToken(token) },
                            onError = { reason -> model.setError("一键登录: $reason"); showOtpFallback.value = true },
                        )
                    } else {
                        showOtpFallback.value = true
                    }
                }
                .padding(vertical = 14f * scale.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "📱  本机号码一键登录",
                color = iOSBlue,
                fontSize = (15f * scale).sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
    // The two blocks test opposite values of the same flag, so the button and the form are never
    // shown together.
    if (showOtpFallback.value) {
        OtpLoginForm(
            scale = scale,
            model = model,
            isLoading = isLoading.value,
            onCancel = { showOtpFallback.value = false },
        )
    }
}
