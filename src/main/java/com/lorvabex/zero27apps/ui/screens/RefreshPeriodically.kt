/*
 * Calls onRefresh every five seconds, first after one delay, until cancelled.
 */
package com.lorvabex.zero27apps.ui.screens

import kotlinx.coroutines.delay

private suspend fun refreshPeriodically(onRefresh: () -> Unit) {
    while (true) {
        delay(5_000)
        onRefresh()
    }
}
