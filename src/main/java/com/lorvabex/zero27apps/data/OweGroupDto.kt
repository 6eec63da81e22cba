/*
 * Holds one group record that kotlinx.serialization reads and writes.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take the defaults shown, and the created_by key maps to createdBy.
 */
@Serializable
data class OweGroupDto(
    val id: String,
    val name: String,
    val currency: String,
    val archived: Boolean = false,
    @SerialName("created_by") val createdBy: String? = null,
    val members: Int = 0,
    val role: String = "active",
)
