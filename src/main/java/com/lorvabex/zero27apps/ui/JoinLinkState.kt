package com.lorvabex.zero27apps.ui

/** État de validation du code d'invitation du « lien d'invitation permanent ». */
data class JoinLinkState(
    val loading: Boolean = false,
    val error: JoinLinkError? = null
)
