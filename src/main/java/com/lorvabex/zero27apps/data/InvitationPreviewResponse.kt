/*
 * Wraps one invitation preview under an "invitation" key for kotlinx.serialization decoding.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class InvitationPreviewResponse(
    val invitation: InvitationPreviewDto
)
