/*
 * Serializable action record in which decoding needs only key and label, with icon and screen
 * falling back to defaults when absent.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class AppActionDto(
    val key: String,
    val label: String,
    val icon: String = "box",
    val screen: String = ""
)
