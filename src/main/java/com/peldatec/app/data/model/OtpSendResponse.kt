/*
 * Holds the result of an OTP send request, with an optional code.
 */
package com.peldatec.app.data.model

data class OtpSendResponse(
    val ok: Boolean,
    val code: String? = null,
)
