/*
 * Models an instance's JSON reply for kotlinx.serialization; only version is required, so missing
 * keys fall back to false, null or an empty map.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The public settings stay raw JsonElement values, so settings of any shape decode without a fixed
 * schema.
 */
@Serializable
data class InstanceResponse(
    val version: String,
    @SerialName("requires_setup")    val requiresSetup:    Boolean           = false,
    @SerialName("setup_incomplete")  val setupIncomplete:  Boolean           = false,
    val auth:            AuthConfig?                                         = null,
    @SerialName("settings_public")   val settingsPublic:   Map<String, JsonElement> = emptyMap(),
)
