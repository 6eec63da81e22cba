package com.lorvabex.zero27apps.auth

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Reads the `session_id` claim from a JWT's payload, or null when absent or undecodable. */
fun sessionIdOf(accessToken: String?): String? {
    accessToken ?: return null
    val payload = accessToken.split(".").getOrNull(1) ?: return null
    return runCatching {
        val json = Base64.getUrlDecoder().decode(payload).toString(Charsets.UTF_8)
        Json.parseToJsonElement(json).jsonObject["session_id"]?.jsonPrimitive?.content
    }.getOrNull()
}
