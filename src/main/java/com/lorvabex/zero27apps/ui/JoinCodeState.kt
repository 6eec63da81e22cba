package com.lorvabex.zero27apps.ui

/** État du « lien d'invitation permanent » (code lisible + lien) d'une instance. */
data class JoinCodeState(
    val loading: Boolean = false,
    val code: String? = null,
    val path: String? = null,
    val expiresAt: String? = null,
    val error: InviteJoinError? = null
)
