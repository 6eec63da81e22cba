package com.lorvabex.zero27apps.ui

/** Typed login failure cause. */
enum class LoginError { WRONG_CREDENTIALS, EMAIL_UNCONFIRMED, GENERIC }
