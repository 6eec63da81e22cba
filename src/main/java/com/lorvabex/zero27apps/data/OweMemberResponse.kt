/*
 * Wraps a single member under a top-level "member" JSON key.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweMemberResponse(val member: OweMemberDto)
