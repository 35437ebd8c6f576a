/*
 * Holds the app's login state and drives every sign-in path. Each login call hits the remote API,
 * then applyLogin stores the token, marks the user as logged in, caches the user, starts a
 * background refresh and emits a login event. The state lives in StateFlows mirrored into
 * PrefsManager, so login and VIP status start from persisted values. logout resets both prefs and
 * flows, and it runs on direct calls, after deleteAccount, and on each unauthorizedSignal value
 * after the first. The callback overloads wrap the suspend calls and report through onResult
 * instead of throwing.
 */
package com.peldatec.app.data.repository

import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.data.model.AuthResponse
import com.peldatec.app.data.model.CheckUsernameResponse
import com.peldatec.app.data.model.TideUser
import com.peldatec.app.data.remote.TideApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

@Singleton
class TideAuthRepository(
    private val api: TideApi,
    private val prefs: PrefsManager,
    private val scope: CoroutineScope
) {

    /**
     * The injected constructor supplies a SupervisorJob scope on Dispatchers.IO, so one failed
     * launched coroutine does not cancel the others. The primary constructor lets a caller pass
     * its own scope.
     */
    @Inject
    constructor(api: TideApi, prefs: PrefsManager) :
        this(api, prefs, CoroutineScope(SupervisorJob() + Dispatchers.IO))

    /**
     * Starts true whenever a token is already persisted, before fetchMe has checked it against the
     * server.
     */
    private val _isLoggedIn = MutableStateFlow(prefs.token != null)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _isVip = MutableStateFlow(prefs.isVipUser)
    val isVip: StateFlow<Boolean> = _isVip.asStateFlow()

    private val _currentUser = MutableStateFlow<TideUser?>(null)
    val currentUser: StateFlow<TideUser?> = _currentUser.asStateFlow()

    // 登录成功事件
    private val _loginEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * extraBufferCapacity = 1 lets tryEmit in applyLogin succeed without suspending. Because there
     * is no replay, an event emitted while nobody collects is lost.
     */
    val loginEvent: SharedFlow<Unit> = _loginEvent.asSharedFlow()

    init {
        // 监听未授权信号 → 自动退出登录
        // drop(1) 跳过初始值，避免注册时误退出
        scope.launch {
            prefs.unauthorizedSignal.drop(1).collect {
                logout()
            }
        }
        // 已有 token：拉取最新资料
        if (prefs.token != null) {
            // Runs concurrently with construction. Until it succeeds, currentUser stays null even
            // though isLoggedIn may be true.
            scope.launch { fetchMe() }
        }
    }

    val token: String? get() = prefs.token

    // ─── 回调式封装：结果通过 onResult 返回 ─────────────────────────────────────
    suspend fun sendOtp(phone: String, onResult: (Result<String?>) -> Unit) {
        // runCatching also catches CancellationException, so a cancelled call reaches onResult as
        // a failure. Success carries null because the suspend sendOtp returns Unit.
        runCatching { sendOtp(phone) }
            .onSuccess { onResult(Result.success(null)) }
            .onFailure { onResult(Result.failure(it)) }
    }

    suspend fun verifyOtp(phone: String, code: String, onResult: (Result<TideUser>) -> Unit) {
        // This resolves to the two-argument suspend overload that returns TideUser, not to this
        // callback version.
        runCatching { verifyOtp(phone, code) }
            .onSuccess { onResult(Result.success(it)) }
            .onFailure { onResult(Result.failure(it)) }
    }

    suspend fun loginWechat(code: String, onResult: (Result<TideUser>) -> Unit) {
        runCatching { loginWithWechat(code) }
            .onSuccess { onResult(Result.success(it)) }
            .onFailure { onResult(Result.failure(it)) }
    }

    suspend fun loginAliyunPhone(accessToken: String, onResult: (Result<TideUser>) -> Unit) {
        runCatching { loginWithAliyunToken(accessToken) }
            .onSuccess { onResult(Result.success(it)) }
            .onFailure { onResult(Result.failure(it)) }
    }

    suspend fun loginAccount(username: String, password: String, onResult: (Result<TideUser>) -> Unit) {
        runCatching { loginWithAccount(username, password) }
            .onSuccess { onResult(Result.success(it)) }
            .onFailure { onResult(Result.failure(it)) }
    }

    suspend fun registerAccount(username: String, password: String, onResult: (Result<TideUser>) -> Unit) {
        // This calls the two-argument registerAccount below, so it does not recurse into itself.
        runCatching { registerAccount(username, password) }
            .onSuccess { onResult(Result.success(it)) }
            .onFailure { onResult(Result.failure(it)) }
    }

    // ─── 发送验证码 ─────────────────────────────────────────────────────────
    suspend fun sendOtp(phone: String) {
        api.sendOtp(mapOf("phone" to phone))
    }

    // ─── 验证码登录 ──────────────────────────────────────────────────────────
    suspend fun verifyOtp(phone: String, code: String): TideUser {
        val resp = api.verifyOtp(mapOf("phone" to phone, "code" to code))
        // Login state is applied before the user is returned, so collectors see the new state
        // before the caller gets the result.
        applyLogin(resp)
        return resp.user
    }

    // ─── 微信授权登录 ─────────────────────────────────────────────────────────
    suspend fun loginWithWechat(code: String): TideUser {
        val resp = api.loginWechat(mapOf("code" to code))
        applyLogin(resp)
        return resp.user
    }

    // ─── 阿里云本机号码一键登录 ───────────────────────────────────────────────
    suspend fun loginWithAliyunToken(token: String): TideUser {
        val resp = api.loginAliyunPhone(mapOf("token" to token))
        applyLogin(resp)
        return resp.user
    }

    // ─── 账号密码登录 ─────────────────────────────────────────────────────────
    suspend fun loginWithAccount(username: String, password: String): TideUser {
        val resp = api.loginAccount(mapOf("username" to username, "password" to password))
        applyLogin(resp)
        return resp.user
    }

    // ─── 注册账号 ─────────────────────────────────────────────────────────────
    suspend fun registerAccount(username: String, password: String): TideUser {
        val resp = api.registerAccount(mapOf("username" to username, "password" to password))
        applyLogin(resp)
        return resp.user
    }

    // ─── 查询用户名是否已存在 ──────────────────────────────────────────────────
    suspend fun checkUsername(username: String): CheckUsernameResponse =
        api.checkUsername(username)

    // ─── 注销账号 ─────────────────────────────────────────────────────────────
    suspend fun deleteAccount() {
        // If the API call throws, logout is skipped and local auth state is kept.
        api.deleteAccount()
        logout()
    }

    // ─── 登录成功公共处理 ──────────────────────────────────────────────────────
    private fun applyLogin(resp: AuthResponse) {
        // The token must be stored before fetchMe is launched, because fetchMe returns early when
        // prefs.token is null.
        prefs.token = resp.token
        _isLoggedIn.value = true
        updateUser(resp.user)
        // 登录后立即拉取最新资料
        scope.launch { fetchMe() }
        // 通知登录成功
        _loginEvent.tryEmit(Unit)
    }

    // ─── 拉取最新用户资料 ──────────────────────────────────────────────────────
    suspend fun fetchMe() {
        // Without a token there is nothing to refresh, for example after logout.
        if (prefs.token == null) return
        runCatching { api.fetchMe() }
            .onSuccess { me -> updateUser(me.user) }
        // 失败忽略：保留上次缓存
    }

    private fun updateUser(user: TideUser) {
        _currentUser.value = user
        // A null isVip counts as false, so VIP status is granted only on an explicit true.
        val vip = user.isVip == true
        _isVip.value = vip
        prefs.isVipUser = vip
        prefs.nickname = user.nickname
        prefs.userId = user.id
        prefs.userPhone = user.phone
        // The expiry is written only when present, so a null value leaves the earlier stored
        // expiry in place.
        user.vipExpiryAt?.let { prefs.vipExpiry = it }
    }

    // ─── 退出登录 ──────────────────────────────────────────────────────────────
    fun logout() {
        // This is local only: the server is not told, and the loginEvent flow is left untouched.
        prefs.clearAuth()
        _isLoggedIn.value = false
        _isVip.value = false
        _currentUser.value = null
    }
}
