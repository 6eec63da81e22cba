/*
 * Serializable token and path pair; fields absent from the input decode as empty strings.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class JoinCodeExchangeDto(val token: String = "", val path: String = "")
