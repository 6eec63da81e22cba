/*
 * Serializes the session id to keep under keep_session_id; it has no default, so every caller must
 * supply it.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RevokeOtherSessionsRequest(
    @SerialName("keep_session_id") val keepSessionId: String,
)
