// Stand-in for the carrier one-tap phone sign-in SDK (Aliyun number auth) wrapper, which no
// registry serves. Instead of asking the carrier, it hands over the number the device itself
// reports (as PhoneNumberDetector reads it). For development and tests only.
package com.peldatec.app.ui.profile

import android.app.Activity
import android.content.Context

object NumberAuthHelper {

    @Volatile private var appContext: Context? = null

    /** Keeps the application context; nothing else is read. */
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    /**
     * Calls [onResult] with the device's own phone number as the token, or [onError] with a
     * reason when the device reports none. Both run synchronously on the calling thread.
     */
    fun startOneKeyLogin(
        activity: Activity,
        onResult: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        val number = PhoneNumberDetector.detect(appContext ?: activity)
        if (number.isNullOrBlank()) {
            onError("未能获取本机号码，请使用验证码登录")
        } else {
            onResult(number)
        }
    }
}
