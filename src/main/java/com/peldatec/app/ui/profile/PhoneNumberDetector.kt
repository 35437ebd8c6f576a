/*
 * Reads the device's own line number without requesting permissions, returning digits only or
 * null.
 */
package com.peldatec.app.ui.profile

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * 试图从设备本机读 SIM 卡号码，自动填到手机号输入框上方。
 *
 * 走 TelephonyManager.getLine1Number()，结果是 best-effort，很多设备会返回空。
 * 不主动弹权限——只在已授权场景下尝试。
 */
object PhoneNumberDetector {

    /**
     * 同步尝试取号码。权限未授或设备禁用都返回 null。
     * @return 归一化后的纯数字号码，或 null
     */
    fun detect(context: Context): String? {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE)
            as? TelephonyManager ?: return null

        return try {
            // 1) 优先看是否已授权 READ_PHONE_STATE 或 READ_SMS（不弹窗）
            val readPhoneOk = ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
            val readSmsOk = ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.READ_SMS
            ) == PackageManager.PERMISSION_GRANTED

            // Without either permission the number is never read, and the method returns null.
            if (readPhoneOk || readSmsOk) {
                val line1 = tm.line1Number
                if (!line1.isNullOrBlank()) return normalize(line1)
            }
            null
        } catch (_: Exception) {
            // Any exception from the permission check or the read, such as a SecurityException,
            // returns null instead of propagating.
            null
        }
    }

    /**
     * Non-digits are stripped first, so "+86 138-0013-8000" becomes "8613800138000" and then
     * "13800138000". If nothing follows the prefix, the result is an empty string rather than
     * null.
     */
    private fun normalize(number: String): String =
        number.replace(Regex("[^0-9]"), "").removePrefix("86").removePrefix("+86")
}
