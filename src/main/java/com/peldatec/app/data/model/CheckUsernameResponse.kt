/*
 * Holds an availability flag plus an optional reason, null unless supplied.
 */
package com.peldatec.app.data.model

data class CheckUsernameResponse(
    val available: Boolean,
    val reason: String? = null
)
