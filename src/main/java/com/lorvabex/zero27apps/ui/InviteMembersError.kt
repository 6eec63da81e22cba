package com.lorvabex.zero27apps.ui

/** Cause typée d'un échec de l'invitation de membres. */
enum class InviteMembersError { NETWORK, RATE_LIMITED, QUOTA, GENERIC }
