/*
 * Passes login, VIP and user state straight through from the auth repository and runs the purchase
 * flow. purchase clears any old error and calls the billing service, then either sets payError or
 * starts onPaymentComplete. onPaymentComplete re-fetches the user at growing intervals until the
 * repository reports VIP.
 */
package com.peldatec.app.ui.vip

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldatec.app.data.model.TideUser
import com.peldatec.app.data.repository.TideApiRepository
import com.peldatec.app.data.repository.TideAuthRepository
import com.peldatec.app.stub.billing.StoreBilling
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class VipViewModel @Inject constructor(
    val authRepo: TideAuthRepository,
    private val apiRepo: TideApiRepository,
) : ViewModel() {

    val isLoggedIn: StateFlow<Boolean> = authRepo.isLoggedIn
    val isVip: StateFlow<Boolean> = authRepo.isVip
    val currentUser: StateFlow<TideUser?> = authRepo.currentUser

    private val _payError = MutableStateFlow<String?>(null)
    val payError: StateFlow<String?> = _payError.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun onPaymentComplete() {
        // 支付完成后逐步拉长间隔刷新用户信息，直到 VIP 状态生效
        viewModelScope.launch {
            // Five fetches spread over at most 15 seconds (1+2+3+4+5); if VIP never appears the
            // loop simply ends and no error is set.
            val delays = listOf(1000L, 2000L, 3000L, 4000L, 5000L)
            for (d in delays) {
                delay(d)
                authRepo.fetchMe()
                // Checked after each fetch so polling stops as soon as the server grants VIP, e.g.
                // after the second fetch at 3 seconds.
                if (authRepo.isVip.value) break
            }
        }
    }

    /**
     * Asks the billing service for the yearly VIP: paid goes on to onPaymentComplete, unpaid sets
     * payError. VIP itself comes only from the server.
     */
    fun purchase() {
        // Dropping the previous message first means a retry that succeeds leaves no stale error on
        // screen.
        clearError()
        _isLoading.value = true
        val paid = StoreBilling.purchase()
        _isLoading.value = false
        if (paid) onPaymentComplete() else _payError.value = "支付未完成，请稍后重试"
    }

    fun clearError() {
        _payError.value = null
    }
}
