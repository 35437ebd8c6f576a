/*
 * Keeps the large-font setting in a StateFlow seeded from PrefsManager and written back on change,
 * and empties the app cache directory on request.
 */
package com.peldatec.app.ui.profile

import android.content.Context
import androidx.lifecycle.ViewModel
import com.peldatec.app.data.local.PrefsManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 应用设置 ViewModel。
 */
@HiltViewModel
class AppSettingsViewModel @Inject constructor(
    private val prefs: PrefsManager,
) : ViewModel() {
    /**
     * Read once at construction, so only setLargeFont changes this flow afterwards.
     */
    private val _largeFont = MutableStateFlow(prefs.largeFontEnabled)
    val largeFont: StateFlow<Boolean> = _largeFont.asStateFlow()

    fun setLargeFont(enabled: Boolean) {
        // The preference is saved before the flow publishes the new value.
        prefs.largeFontEnabled = enabled
        _largeFont.value = enabled
    }

    fun clearCache(context: Context) {
        context.cacheDir.deleteRecursively()
        // 重建 cacheDir（deleteRecursively 会删掉目录自身）
        context.cacheDir.mkdirs()
    }
}
