/*
 * Wraps a broadcast flow so that collecting it yields decoded JSON objects instead of raw
 * broadcasts.
 */
package com.lorvabex.zero27apps.ui.screens

import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.broadcast.RealtimeBroadcast
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

internal class BroadcastJsonFlow(
    private val flow: Flow<RealtimeBroadcast>,
    private val channel: RealtimeChannel,
) : Flow<JsonObject> {
    /**
     * Each collect call builds a fresh BroadcastJsonCollector around its own collector, so
     * decoding runs separately for every subscriber.
     */
    override suspend fun collect(collector: FlowCollector<JsonObject>) {
        flow.collect(
            BroadcastJsonCollector(
                collector = collector,
                channel = channel,
            ),
        )
    }
}
