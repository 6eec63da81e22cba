package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoGroupDto(
    val id: String,
    val name: String,
    val kind: String = "group",
    val ownerId: String? = null,
    val timezone: String = "Europe/Madrid",
    val powerEnabled: Boolean = false,
    val powerPeriod: String = "infinite",
    val seasonNumber: Int = 1,
    val seasonStartedOn: String = "",
    val memberCount: Int = 0,
    val pendingCount: Int = 0,
    val isBlocked: Boolean = false,
) {
    /**
     * Matches kind exactly, so the default "group" or any other value counts as non-personal.
     */
    val personal: Boolean get() = kind == "personal"

    /** A personal group shows [personalLabel] instead of its name. */
    fun displayName(personalLabel: String): String = if (personal) personalLabel else name
}
