/*
 * Serializable summary of an import run; each count defaults to zero, so absent JSON keys still
 * decode.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OweImportResultDto(
    val created: Int = 0,
    @SerialName("skipped_duplicates") val skippedDuplicates: Int = 0,
    val errors: Int = 0,
    val categories: Int = 0,
)
