/*
 * Import error pairing a line number with its message; missing keys take the declared defaults.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweImportErrorDto(
    val line: Int = 0,
    val message: String = "",
)
