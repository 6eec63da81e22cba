/*
 * For each given channel, launches a coroutine in the caller's scope that calls onRefresh once per
 * broadcast decoded as JSON.
 */
package com.lorvabex.zero27apps.ui.screens

import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun launchRefreshCollectors(
    scope: CoroutineScope,
    channels: List<RealtimeChannel>,
    onRefresh: () -> Unit,
) {
    for (channel in channels) {
        scope.launch {
            // Each coroutine runs until the scope is cancelled or the broadcast flow completes or
            // fails.
            BroadcastJsonFlow(channel.broadcastFlow("*"), channel)
                .collect(RefreshCollector(onRefresh))
        }
    }
}
