/*
 * Serializable wrapper for a member list; an absent members field decodes as an empty list.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoMembersResponse(val members: List<TodoMemberDto> = emptyList())
