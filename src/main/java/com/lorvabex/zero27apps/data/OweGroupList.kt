/*
 * Wraps a list of groups, and a missing groups key decodes as empty.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweGroupList(val groups: List<OweGroupDto> = emptyList())
