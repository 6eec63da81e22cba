package com.lorvabex.zero27apps.ui

/** Cause typée d'un échec du « lien d'invitation permanent ». */
enum class InviteJoinError { NETWORK, QUOTA_EXHAUSTED, RATE_LIMITED, GENERIC }
