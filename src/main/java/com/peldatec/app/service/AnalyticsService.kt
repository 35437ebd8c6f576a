/*
 * Reports analytics events, a one-time install record and behavior entries to TideApi without
 * blocking the caller. Each public method returns at once and makes its network call in a
 * coroutine on one shared IO scope. Every payload carries the injected deviceId, and event and
 * install payloads also carry the manufacturer-and-model string. Request failures are caught and
 * dropped. Only the install report records success in PrefsManager.
 */
package com.peldatec.app.service

import android.content.Context
import android.os.Build
import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.data.remote.TideApi
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Singleton
class AnalyticsService @Inject constructor(
    @ApplicationContext private val ctx: Context,
    private val api: TideApi,
    private val prefs: PrefsManager,
    private val deviceId: String,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope for later launches. Nothing
     * here cancels the scope, so it lives as long as the singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val model = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun log(event: String, params: Map<String, Any> = emptyMap()) {
        scope.launch {
            runCatching {
                // The timestamp is in whole Unix seconds: for example, 1,234,567 ms becomes 1,234.
                api.collectEvent(mapOf(
                    "device_id" to deviceId,
                    "device_model" to model,
                    "event" to event,
                    "params" to params,
                    "ts" to System.currentTimeMillis() / 1000,
                ))
            }
        }
    }

    fun trackInstallIfNeeded() {
        if (prefs.trackInstallSent) return
        scope.launch {
            runCatching {
                api.trackInstall(mapOf(
                    "device_id" to deviceId,
                    "channel" to getChannel(),
                    "device_model" to model,
                    "timestamp" to System.currentTimeMillis() / 1000,
                ))
            }.onSuccess {
                // The flag is set only on success. A failed request leaves it false, so a later
                // trackInstallIfNeeded call sends the report again.
                prefs.trackInstallSent = true
            }
        }
    }

    fun logBehavior(actionType: String, details: String = "") {
        scope.launch {
            runCatching {
                api.logBehavior(mapOf(
                    "device_id" to deviceId,
                    "action_type" to actionType,
                    "details" to details,
                ))
            }
        }
    }

    private fun getChannel(): String {
        // getInstallSourceInfo exists from API 30 (R). Any exception it throws becomes null here.
        // Older versions use the deprecated getInstallerPackageName.
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
            }.getOrNull()
        } else {
            @Suppress("DEPRECATION")
            ctx.packageManager.getInstallerPackageName(ctx.packageName)
        }
        // Listed store packages map to short channel names: for example, "com.xiaomi.market" gives
        // "xiaomi". An unlisted installer is sent as its own package name.
        return when (installer) {
            "com.huawei.appmarket" -> "huawei"
            "com.xiaomi.market" -> "xiaomi"
            "com.bbk.appstore" -> "vivo"
            "com.oppo.market" -> "oppo"
            "com.tencent.android.qqdownloader" -> "myapp"
            "com.baidu.appsearch" -> "baidu"
            // A null installer, which also covers a failed lookup on API 30 and above, is reported
            // as "sideload".
            null -> "sideload"
            else -> installer
        }
    }
}
