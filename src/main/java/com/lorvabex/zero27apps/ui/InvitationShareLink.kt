package com.lorvabex.zero27apps.ui

/**
 * All fields default, so InvitationShareLink() means no link and not loading.
 */
data class InvitationShareLink(
    val url: String? = null,
    val regenerated: Boolean = false,
    val loading: Boolean = false,
    /** Id of the invitation this link belongs to. */
    val invitationId: String? = null
)
