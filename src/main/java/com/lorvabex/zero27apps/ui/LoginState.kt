/*
 * Holds whether a login request is pending and any error it produced.
 */
package com.lorvabex.zero27apps.ui

data class LoginState(
    val pending: Boolean = false,
    val error: LoginError? = null,
)
