/*
 * Immutable value pairing a token string with a TideUser, compared by value.
 */
package com.peldatec.app.data.model

data class AuthResponse(
    val token: String,
    val user: TideUser
)
