/*
 * Ten constants, split over two lines; their order sets each ordinal value.
 */
package com.lorvabex.zero27apps.ui

// Distinct invitation-accept failure causes.
enum class InviteError {
    EXPIRED, USED, NOT_FOUND, NETWORK, WRONG_CREDENTIALS,
    EXISTING_SIGNIN_REQUIRED, VALIDATION, RATE_LIMITED, CONFLICT, GENERIC
}
