/*
 * Serializable wrapper that carries a single movement under the key movement.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweMovementResponse(val movement: OweMovementDto)
