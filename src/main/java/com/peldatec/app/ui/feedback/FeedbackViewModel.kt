/*
 * Keeps an in-memory list of feedback tickets and exposes it, with loading, submitting, sending
 * and error flags, as read-only StateFlows for the UI. loadTickets replaces the list from the API.
 * submitTicket and sendReply call the server and, on success, patch the local list rather than
 * refetching. Error text is set only by submit and reply failures, and clearError resets it.
 */
package com.peldatec.app.ui.feedback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldatec.app.data.model.FeedbackReply
import com.peldatec.app.data.model.FeedbackTicket
import com.peldatec.app.data.remote.TideApi
import com.peldatec.app.data.repository.TideApiRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class FeedbackViewModel @Inject constructor(
    private val api: TideApi,
    private val apiRepo: TideApiRepository
) : ViewModel() {

    private val _tickets = MutableStateFlow<List<FeedbackTicket>>(emptyList())
    val tickets: StateFlow<List<FeedbackTicket>> = _tickets.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _errorMsg = MutableStateFlow<String?>(null)
    val errorMsg: StateFlow<String?> = _errorMsg.asStateFlow()

    fun clearError() { _errorMsg.value = null }

    fun loadTickets() {
        viewModelScope.launch {
            _isLoading.value = true
            // If the fetch throws, the previous list is kept and errorMsg is left untouched; the
            // loading flag is still cleared afterwards.
            runCatching { api.fetchFeedbackTickets() }
                .onSuccess { _tickets.value = it.tickets }
            _isLoading.value = false
        }
    }

    fun submitTicket(content: String, contact: String = "", onSuccess: (FeedbackTicket) -> Unit) {
        // Blank or whitespace-only content returns at once without touching any flag, so onSuccess
        // is never called.
        if (content.isBlank()) return
        viewModelScope.launch {
            _isSubmitting.value = true
            _errorMsg.value = null
            apiRepo.submitFeedback(content, contact)
                .onSuccess { resp ->
                    val ticket = FeedbackTicket(
                        id = resp.id,
                        content = content,
                        status = resp.status,
                        createdAt = resp.createdAt
                    )
                    // The new ticket is prepended, so index 0 is the newest; no check is made for
                    // an existing ticket with the same id.
                    _tickets.value = listOf(ticket) + _tickets.value
                    onSuccess(ticket)
                }
                .onFailure { _errorMsg.value = "提交失败，请检查网络后重试" }
            _isSubmitting.value = false
        }
    }

    fun sendReply(ticketId: Int, content: String, onSuccess: () -> Unit = {}) {
        if (content.isBlank()) return
        _errorMsg.value = null
        viewModelScope.launch {
            _isSending.value = true
            runCatching { api.sendFeedbackReply(ticketId, mapOf("content" to content)) }
                .onSuccess {
                    // The reply is built locally with id 0 and an empty createdAt, because the
                    // response is not read; these values stay until loadTickets replaces the list.
                    val newReply = FeedbackReply(id = 0, content = content, isAdmin = false, createdAt = "")
                    // Only tickets whose id matches get the reply appended; if none matches, the
                    // list is unchanged but onSuccess still runs.
                    _tickets.value = _tickets.value.map { t ->
                        if (t.id == ticketId) t.copy(replies = t.replies + newReply) else t
                    }
                    onSuccess()
                }
                .onFailure { _errorMsg.value = "发送失败，请检查网络后重试" }
            _isSending.value = false
        }
    }

    /**
     * Searches the current snapshot only, returning null for an id that is not loaded.
     */
    fun getTicket(ticketId: Int): FeedbackTicket? = _tickets.value.find { it.id == ticketId }
}
