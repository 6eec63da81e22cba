/*
 * Serializable wrapper whose only field carries the UserDto decoded from the response body.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: UserDto,
)
