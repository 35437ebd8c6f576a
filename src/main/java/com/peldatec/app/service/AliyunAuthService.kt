/*
 * Refreshes a cached SDK secret and then initializes NumberAuthHelper. registerIfNeeded reads the
 * secret and its fetch time from PrefsManager, and calls TideApi only when the secret is stale or
 * blank. It writes a newly received secret and its fetch time back to PrefsManager before the init
 * call.
 */
package com.peldatec.app.service

import android.content.Context
import android.util.Log
import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.data.remote.TideApi
import com.peldatec.app.ui.profile.NumberAuthHelper
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** SDK Key 缓存过期时间（7 天） */
private const val SDK_KEY_TTL_MS = 7L * 24 * 60 * 60 * 1000

/**
 * 阿里云 SDK Key 管理服务。
 *
 * 职责：
 * - 从 API 动态获取阿里云 SDK Key（secret）
 * - 客户端缓存 7 天，超时自动刷新
 * - 触发 [NumberAuthHelper.init] 进行阿里云 SDK 初始化
 */
@Singleton
class AliyunAuthService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: PrefsManager,
    private val api: TideApi,
) {
    /**
     * 如果 SDK Key 缓存已过期或未缓存，刷新后初始化阿里云 SDK。
     *
     * - secret 缓存 7 天；超期则重新拉取
     * - 成功拉取后更新本地缓存
     * - 拉取失败不影响已有缓存
     * - 无论是否拉取，最后都会调用 [NumberAuthHelper.init]
     */
    suspend fun registerIfNeeded() {
        val now = System.currentTimeMillis()

        // For example, a secret fetched 8 days ago gives 691,200,000 ms, which exceeds the
        // 604,800,000 ms TTL, so it is refetched. A blank secret forces a fetch even when the
        // timestamp is recent.
        if (now - prefs.aliyunSdkSecretFetchedAt >= SDK_KEY_TTL_MS
            || prefs.aliyunSdkSecret.isBlank()
        ) {
            val result = runCatching { api.fetchAliyunSdkKey() }
            result.onSuccess { response ->
                val fetchedSecret = response["secret"] ?: ""
                // A missing or blank "secret" entry changes neither pref. The old timestamp then
                // stays in place, so the next call fetches again.
                if (fetchedSecret.isNotBlank()) {
                    prefs.aliyunSdkSecret = fetchedSecret
                    prefs.aliyunSdkSecretFetchedAt = System.currentTimeMillis()
                    Log.d("AliyunAuth", "SDK secret refreshed from API")
                }
            }.onFailure { e ->
                Log.w("AliyunAuth", "Failed to fetch SDK secret: ${e.message}")
            }
        }

        Log.d("AliyunAuth", "Initializing NumberAuthHelper")
        NumberAuthHelper.init(context)
    }
}
