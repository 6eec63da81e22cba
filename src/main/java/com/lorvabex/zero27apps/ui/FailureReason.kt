/*
 * Classifies why an operation failed into three fixed categories.
 */
package com.lorvabex.zero27apps.ui

enum class FailureReason {
    NETWORK,
    AUTH_UNAVAILABLE,
    UNKNOWN,
}
