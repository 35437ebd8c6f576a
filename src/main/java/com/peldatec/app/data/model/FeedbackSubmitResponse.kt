/*
 * Result of submitting feedback: the new id, a status defaulting to pending, and creation time.
 */
package com.peldatec.app.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackSubmitResponse(
    val id: Int = 0,
    val status: String = "pending",
    @SerializedName("created_at") val createdAt: String = ""
)
