/*
 * Both fields default to null, so a body can set the name, the archived flag, both, or neither.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweCategoryBody(
    val name: String? = null,
    val archived: Boolean? = null,
)
