package com.peldatec.app.ui.feedback

import com.peldatec.app.data.model.FeedbackTicket

class FeedbackItemKeyFn(
    private val key: (Any?) -> Any,
    private val items: List<FeedbackTicket>
) : (Int) -> Any {
    /**
     * Maps a list position to the key of the ticket there.
     */
    override fun invoke(index: Int) = key(items[index])
}
