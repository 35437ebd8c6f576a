/*
 * Wraps a list of feedback tickets, which defaults to empty when none are given.
 */
package com.peldatec.app.data.model

data class FeedbackListResponse(
    val tickets: List<FeedbackTicket> = emptyList()
)
