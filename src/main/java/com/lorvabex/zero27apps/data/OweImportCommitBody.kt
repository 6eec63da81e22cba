/*
 * Serializable request body carrying raw CSV text with an optional column mapping, new members and
 * duplicate confirmation; two fields use snake_case wire names.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OweImportCommitBody(
    val csv: String,
    val mapping: Map<String, String>? = null,
    @SerialName("new_members") val newMembers: List<OweImportNewMember>? = null,
    @SerialName("confirm_duplicates") val confirmDuplicates: Boolean? = null,
)
