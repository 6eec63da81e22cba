/*
 * Serializable holder for a list of movements; a missing list decodes as empty.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweMovementList(val movements: List<OweMovementDto> = emptyList())
