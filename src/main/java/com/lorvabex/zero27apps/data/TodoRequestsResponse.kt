/*
 * Decodes a request list; a missing requests key yields an empty list.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoRequestsResponse(
    val requests: List<TodoRequestDto> = emptyList(),
)
