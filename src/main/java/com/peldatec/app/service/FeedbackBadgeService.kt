/*
 * Counts the admin replies across the user's feedback tickets whose id is above a stored
 * high-water mark. refresh recomputes unreadCount; markAllSeen clears it and moves the mark up to
 * the largest admin reply id. Both fetch the full ticket list through TideApi inside
 * viewModelScope.
 */
package com.peldatec.app.service

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldatec.app.data.model.FeedbackTicket
import com.peldatec.app.data.remote.TideApi
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Counts the admin replies to the user's feedback tickets that have not been seen yet. The newest
 * reply id seen is kept in SharedPreferences, so the count survives restarts.
 */
@HiltViewModel
class FeedbackBadgeService @Inject constructor(
    private val api: TideApi,
    @ApplicationContext context: Context
) : ViewModel() {
    private val prefs = context.getSharedPreferences("feedback_badge", Context.MODE_PRIVATE)

    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    /** A failed fetch keeps the last count. */
    fun refresh() {
        viewModelScope.launch {
            // Any failure of the call yields null and ends the coroutine.
            val tickets = runCatching { api.fetchFeedbackTickets().tickets }.getOrNull() ?: return@launch
            val seen = prefs.getInt(KEY_SEEN, 0)
            // With 7 stored and admin reply ids 5, 8 and 9, the count is 2.
            _unreadCount.value = adminReplyIds(tickets).count { it > seen }
        }
    }

    fun markAllSeen() {
        // Zeroed before the fetch, so the badge clears even when the fetch fails; in that case the
        // mark stays put and the next refresh brings the count back.
        _unreadCount.value = 0
        viewModelScope.launch {
            val tickets = runCatching { api.fetchFeedbackTickets().tickets }.getOrNull() ?: return@launch
            val newest = adminReplyIds(tickets).maxOrNull() ?: return@launch
            // The mark only moves up, and nothing is written when there are no admin replies.
            if (newest > prefs.getInt(KEY_SEEN, 0)) prefs.edit().putInt(KEY_SEEN, newest).apply()
        }
    }

    private fun adminReplyIds(tickets: List<FeedbackTicket>) =
        tickets.flatMap { it.replies }.filter { it.isAdmin }.map { it.id }

    private companion object {
        const val KEY_SEEN = "seen_admin_reply_id"
    }
}
