/*
 * Models one feedback ticket with optional contact, its replies, and a derived Chinese status
 * label.
 */
package com.peldatec.app.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackTicket(
    val id: Int = 0,
    val content: String = "",
    val contact: String? = null,
    val status: String = "pending",
    @SerializedName("created_at") val createdAt: String = "",
    val replies: List<FeedbackReply> = emptyList()
) {
    /**
     * Any status other than replied or closed, including the default pending and unknown values,
     * falls through to the awaiting-reply label.
     */
    val statusText: String get() = when (status) {
        "replied" -> "已回复"
        "closed" -> "已关闭"
        else -> "待回复"
    }
}
