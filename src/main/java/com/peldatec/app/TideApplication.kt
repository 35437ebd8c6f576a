/*
 * Sets up process-wide services at startup: it initializes the WeChat helper, logs a launch event
 * with the version name, and asks for install tracking. A process lifecycle observer refreshes the
 * user on each foreground start while logged in, and starts favorite downloads on each background
 * stop. Hilt fills the injected fields during super.onCreate, so nothing may use them before that
 * call.
 */
package com.peldatec.app

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.peldatec.app.data.repository.AppRepository
import com.peldatec.app.data.repository.TideAuthRepository
import com.peldatec.app.service.AliyunAuthService
import com.peldatec.app.service.AnalyticsService
import com.peldatec.app.wxapi.WechatHelper
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@HiltAndroidApp
class TideApplication : Hilt_TideApplication() {

    @Inject lateinit var authRepo: TideAuthRepository
    @Inject lateinit var aliyunAuthService: AliyunAuthService
    @Inject lateinit var analyticsService: AnalyticsService
    @Inject lateinit var appRepo: AppRepository
    /**
     * Uses the main dispatcher with a SupervisorJob, so one failing launch does not cancel the
     * others. The scope is never cancelled, so it lasts as long as the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        WechatHelper.init(this)
        // Analytics: track app launch + first-ever install.
        val versionName = try {
            // If this lookup throws, or versionName is null, the event logs "unknown".
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Throwable) { "unknown" }
        analyticsService.log("app_launch", mapOf("version" to (versionName ?: "unknown")))
        analyticsService.trackInstallIfNeeded()
        // Re-check login state whenever the app comes back to the foreground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                scope.launch { if (authRepo.isLoggedIn.value) authRepo.fetchMe() }
            }
            override fun onStop(owner: LifecycleOwner) {
                // Auto-download favorites when the app goes to the background.
                appRepo.autoDownloadAllFavorites()
            }
        })
        scope.launch {
            // Registration runs 500 ms after startup on the main scope and does not block
            // onCreate.
            delay(500)
            aliyunAuthService.registerIfNeeded()
        }
    }
}
