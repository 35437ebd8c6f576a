package com.peldatec.app.ui.feedback

import com.peldatec.app.data.model.FeedbackTicket

class FeedbackItemContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<FeedbackTicket>
) : (Int) -> Any? {
    /**
     * Maps a list position to that ticket's content type, which may be null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
