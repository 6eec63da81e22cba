/*
 * Payload for creating a group: only name is required, and the null-defaulted timezone and power
 * fields are left out unless the encoder writes defaults.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TodoCreateGroupBody(
	val name: String,
	val timezone: String? = null,
	@SerialName("power_enabled") val powerEnabled: Boolean? = null,
	@SerialName("power_period") val powerPeriod: String? = null,
)
