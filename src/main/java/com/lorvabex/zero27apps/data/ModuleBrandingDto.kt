package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

/**
 * Branding del módulo. Defaults tolerantes: si el server no emite
 * `branding` el módulo se decodifica igual con "emerald" y sin icono.
 */
@Serializable
data class ModuleBrandingDto(
    val color: String = "emerald",
    val icon: String? = null,
)
