package com.lorvabex.zero27apps.ui

/** Auth notice shown on the sign-in screen. */
enum class LoginNotice { SESSION_REVOKED, SESSION_UNREADABLE, INVITATION_ACCEPTED }
