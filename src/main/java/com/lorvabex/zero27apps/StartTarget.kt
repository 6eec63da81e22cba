package com.lorvabex.zero27apps

/**
 * Screen that a start action opens. Each value is returned by StartAction.targetOf for exactly one
 * action string.
 */
enum class StartTarget {
    INVITE,
    OWE_EXPENSE,
    OWE_GROUP,
    TODO_GROUP,
    TODO_NEW_TASK
}
