/*
 * Declares five fixed pane values, whose ordinals follow their declaration order.
 */
package com.lorvabex.zero27apps.ui.screens

enum class TodoPane { GROUPS, GROUP, REQUESTS, POWER, SEASON }
