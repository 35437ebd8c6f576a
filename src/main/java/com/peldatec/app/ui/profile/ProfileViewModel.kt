/*
 * Supplies profile screen state. The repository's login, user and VIP flows are passed straight
 * through. The view model adds a loading flag and a small state machine for account deletion.
 * fetchMe is launched at creation and on refresh, but only while the user is logged in.
 * deleteAccount moves the state from Loading to Success or Error, and the UI calls
 * resetDeleteState to return it to Idle.
 */
package com.peldatec.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldatec.app.data.model.TideUser
import com.peldatec.app.data.repository.TideAuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val authRepo: TideAuthRepository,
) : ViewModel() {

    /**
     * These are the repository's own flows, so any update the repository makes is visible here
     * without copying.
     */
    val isLoggedIn: StateFlow<Boolean> = authRepo.isLoggedIn
    val currentUser: StateFlow<TideUser?> = authRepo.currentUser
    val isVip: StateFlow<Boolean> = authRepo.isVip

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _deleteState = MutableStateFlow<DeleteState>(DeleteState.Idle)
    val deleteState: StateFlow<DeleteState> = _deleteState.asStateFlow()

    sealed class DeleteState {
        object Idle : DeleteState()
        object Loading : DeleteState()
        object Success : DeleteState()
        data class Error(val msg: String) : DeleteState()
    }

    init {
        // Login is checked only at construction; logging in later does not trigger fetchMe until
        // refresh is called.
        if (authRepo.isLoggedIn.value) {
            viewModelScope.launch {
                authRepo.fetchMe()
            }
        }
    }

    fun refresh() {
        if (!authRepo.isLoggedIn.value) return
        viewModelScope.launch {
            authRepo.fetchMe()
        }
    }

    fun logout() {
        authRepo.logout()
    }

    fun deleteAccount() {
        viewModelScope.launch {
            _deleteState.value = DeleteState.Loading
            // Any thrown exception becomes Error with its message, or with a fixed fallback text
            // when the message is null.
            runCatching { authRepo.deleteAccount() }
                .onSuccess { _deleteState.value = DeleteState.Success }
                .onFailure { _deleteState.value = DeleteState.Error(it.message ?: "删除失败") }
        }
    }

    /**
     * deleteAccount never returns the state to Idle itself, so the last Success or Error stays
     * until this is called.
     */
    fun resetDeleteState() { _deleteState.value = DeleteState.Idle }
}
