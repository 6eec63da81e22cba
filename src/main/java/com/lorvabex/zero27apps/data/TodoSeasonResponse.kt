/*
 * Wraps an optional season, which decodes to null when the field is absent or null.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoSeasonResponse(
    val season: TodoSeasonDto? = null,
)
