/*
 * Describes one reply within a feedback ticket; Gson maps the snake_case is_admin and created_at
 * keys onto these fields.
 */
package com.peldatec.app.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackReply(
    val id: Int = 0,
    val content: String = "",
    @SerializedName("is_admin") val isAdmin: Boolean = false,
    @SerializedName("created_at") val createdAt: String = ""
)
