/*
 * Serializable payload with a name, a currency and an optional locale that defaults to null.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweCreateGroupBody(
    val name: String,
    val currency: String,
    val locale: String? = null,
)
