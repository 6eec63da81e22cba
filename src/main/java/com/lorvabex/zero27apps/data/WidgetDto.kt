/*
 * Describes one widget entry decoded with kotlinx.serialization; only key is required, and any
 * other absent field takes its default.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * moduleKey reads the JSON name module_key, and data keeps any raw JSON value as is, null when
 * absent.
 */
@Serializable
data class WidgetDto(
    val key: String,
    val type: String = "summary",
    val surface: String = "app",
    val title: String = "",
    val icon: String = "box",
    val order: Int = 0,
    @SerialName("module_key") val moduleKey: String = "",
    val data: JsonElement? = null,
)
