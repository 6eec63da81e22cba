package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Módulo recibido del server, con sus `app_actions` y su `branding`.
 */
@Serializable
data class ModuleDto(
    val key: String,
    val name: String,
    val version: String = "0.0.0",
    val state: String = "active",
    @SerialName("is_public") val isPublic: Boolean = false,
    /** Digest del manifest del módulo. */
    @SerialName("manifest_digest") val manifestDigest: String = "",
    @SerialName("app_actions") val appActions: List<AppActionDto> = emptyList(),
    val branding: ModuleBrandingDto = ModuleBrandingDto(),
)
