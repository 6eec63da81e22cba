package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The API's error body: `{"error": {"code", "message", "details"}}`. */
@Serializable
data class ErrorEnvelope(val error: Error) {
    @Serializable
    data class Error(
        val code: String,
        val message: String,
        val details: JsonObject? = null,
    )
}
