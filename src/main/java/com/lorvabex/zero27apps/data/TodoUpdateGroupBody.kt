/*
 * Request body for updating a group's name, timezone and power settings; every field is nullable
 * and defaults to null, and the two power fields use snake_case JSON keys.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TodoUpdateGroupBody(
    val name: String? = null,
    val timezone: String? = null,
    @SerialName("power_enabled") val powerEnabled: Boolean? = null,
    @SerialName("power_period") val powerPeriod: String? = null
)
