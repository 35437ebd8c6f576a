/*
 * Runs each login path on viewModelScope through TideAuthRepository and exposes the results as
 * flows. Each path sets isLoading and clears error. It then runs the repository call in
 * runCatching and publishes either a loginSuccess event or a fixed error text. Finally it resets
 * isLoading. Account login and registration show the server's message from an HTTP error body when
 * one is present. Username input is checked after a 500 ms delay, and each new keystroke restarts
 * that delay.
 */
package com.peldatec.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldatec.app.data.repository.TideAuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authRepo: TideAuthRepository,
) : ViewModel() {

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * With replay 0, an event emitted while nothing collects is dropped. The one-slot buffer lets
     * emit return without waiting for a slow collector.
     */
    private val _loginSuccess = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val loginSuccess: SharedFlow<Unit> = _loginSuccess.asSharedFlow()

    private val _usernameHint = MutableStateFlow<String?>(null)
    val usernameHint: StateFlow<String?> = _usernameHint.asStateFlow()

    /**
     * Holds the pending username check so that the next keystroke can cancel it.
     */
    private var usernameCheckJob: Job? = null

    fun clearError() { _error.value = null }

    fun setError(msg: String) { _error.value = msg }

    fun clearUsernameHint() { _usernameHint.value = null }

    /** 发送 OTP 验证码 */
    fun sendOtp(phone: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            // Only a failure is reported; a successful send sets no error and emits no event.
            runCatching { authRepo.sendOtp(phone) }
                .onFailure { _error.value = "发送失败，请稍后重试" }
            // This line runs after success and after failure, because runCatching keeps the
            // exception inside the coroutine.
            _isLoading.value = false
        }
    }

    /** 验证 OTP，成功后登录 */
    fun verifyOtp(phone: String, code: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            runCatching { authRepo.verifyOtp(phone, code) }
                .onSuccess { _loginSuccess.emit(Unit) }
                .onFailure { _error.value = "验证码错误或已过期" }
            _isLoading.value = false
        }
    }

    /** 阿里云号码认证登录 */
    fun loginWithAliyunToken(token: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            runCatching { authRepo.loginWithAliyunToken(token) }
                .onSuccess { _loginSuccess.emit(Unit) }
                .onFailure { _error.value = "号码认证失败，请稍后重试" }
            _isLoading.value = false
        }
    }

    /** 微信登录 */
    fun loginWithWechat(code: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            runCatching { authRepo.loginWithWechat(code) }
                .onSuccess { _loginSuccess.emit(Unit) }
                .onFailure { _error.value = "微信登录失败，请稍后重试" }
            _isLoading.value = false
        }
    }

    /** 账号密码登录 */
    fun loginWithAccount(username: String, password: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            // For example, an error body of {"error":"taken"} shows "taken", while {} or a failure
            // that is not HTTP shows the fixed text.
            runCatching { authRepo.loginWithAccount(username, password) }
                .onSuccess { _loginSuccess.emit(Unit) }
                .onFailure { e ->
                    _error.value = e.extractMessage() ?: "登录失败，请稍后重试"
                }
            _isLoading.value = false
        }
    }

    /** 注册账号 */
    fun registerAccount(username: String, password: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            runCatching { authRepo.registerAccount(username, password) }
                .onSuccess { _loginSuccess.emit(Unit) }
                .onFailure { e ->
                    _error.value = e.extractMessage() ?: "注册失败，请稍后重试"
                }
            _isLoading.value = false
        }
    }

    /** 用户名输入时防抖校验（500ms） */
    fun onUsernameChanged(username: String) {
        _usernameHint.value = null
        usernameCheckJob?.cancel()
        // Blank input gets a local hint and sends no request. The earlier job is already
        // cancelled, so its result cannot overwrite this hint.
        if (username.isBlank()) {
            _usernameHint.value = "用户名不能为空"
            return
        }
        usernameCheckJob = viewModelScope.launch {
            // A newer keystroke cancels the job during this delay, so only input left unchanged
            // for 500 ms reaches the server.
            delay(500)
            // A failed check leaves the hint null. An unavailable name shows the server's reason.
            runCatching { authRepo.checkUsername(username) }
                .onSuccess { response ->
                    _usernameHint.value = if (response.available) null else response.reason
                }
        }
    }
}

/** Extract human-readable message from API error response. */
private fun Throwable.extractMessage(): String? {
    // Returns the "error" string from an HttpException's body. Any other throwable, a missing
    // body, invalid JSON or a blank field gives null.
    return try {
        (this as? HttpException)?.response()?.errorBody()?.string()?.let { body ->
            JSONObject(body).optString("error").takeIf { it.isNotBlank() }
        }
    } catch (_: Exception) { null }
}
