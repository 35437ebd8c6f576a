package com.peldatec.app.ui.feedback

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.peldatec.app.data.model.FeedbackTicket

class FeedbackTicketItem(
    private val items: List<FeedbackTicket>,
    private val onTicketClick: (FeedbackTicket) -> Unit,
    private val cardSize: Float,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val ticket = items[index]
        // The click handler captures this ticket, so a tap reports the card shown.
        TicketCard(ticket, { onTicketClick(ticket) }, cardSize)
    }

}
