package com.lorvabex.zero27apps.ui.screens

import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.broadcast.RealtimeBroadcast
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

internal class BroadcastJsonFlow(
    private val flow: Flow<RealtimeBroadcast>,
    private val channel: RealtimeChannel
) : Flow<JsonObject> {
    /**
     * Each collect subscribes to the upstream flow anew, wrapping the collector so undecodable
     * payloads are dropped.
     */
    override suspend fun collect(collector: FlowCollector<JsonObject>) {
        flow.collect(BroadcastJsonCollector(collector, channel))
    }
}
