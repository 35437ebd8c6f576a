package com.peldatec.app.ui.profile

import org.json.JSONObject
import retrofit2.HttpException

/** Extract human-readable message from API error response. */
private fun Throwable.extractMessage(): String? {
    // Non-HTTP errors, an empty body, invalid JSON or a blank "error" field all yield null.
    return try {
        (this as? HttpException)?.response()?.errorBody()?.string()?.let { body ->
            JSONObject(body).optString("error").takeIf { it.isNotBlank() }
        }
    } catch (_: Exception) { null }
}
