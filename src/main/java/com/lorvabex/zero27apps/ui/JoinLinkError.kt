package com.lorvabex.zero27apps.ui

/** Cause typée d'un échec de validation du code. */
enum class JoinLinkError { EXPIRED, USED, QUOTA_EXHAUSTED, RATE_LIMITED, NETWORK, WRONG_INSTANCE, GENERIC }
