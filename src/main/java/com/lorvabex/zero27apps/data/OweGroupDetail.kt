/*
 * Pairs a group with its members, which default to empty when absent from the payload.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweGroupDetail(
    val group: OweGroupDto,
    val members: List<OweMemberDto> = emptyList(),
)
