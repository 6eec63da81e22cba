/*
 * Immutable snapshot of the migration transfer flow, from a loading flag and email through link,
 * token, transfer id, expiry and error.
 */
package com.lorvabex.zero27apps.ui

import com.lorvabex.zero27apps.auth.MigrationLink

/**
 * The state field is free text that starts as "pending", and every nullable field starts as null.
 */
data class MigrationState(
    val loading: Boolean = false,
    val email: String? = null,
    val confirmInstance: String? = null,
    val pendingLink: MigrationLink? = null,
    val token: String? = null,
    val transferId: String? = null,
    val expiresAt: String? = null,
    val state: String = "pending",
    val error: MigrationError? = null,
)
