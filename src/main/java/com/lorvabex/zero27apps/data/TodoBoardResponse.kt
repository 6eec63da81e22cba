/*
 * Wraps an optional board, which stays null when the JSON omits it or sets it to null.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoBoardResponse(
    val board: TodoBoardDto? = null,
)
