/*
 * Adapts a stream of realtime broadcasts into a stream of JSON objects for a downstream collector.
 * Each broadcast goes through emit, which picks a branch by payload kind. JSON payloads are
 * decoded with the channel's realtime serializer, and dropped payloads are logged through the
 * channel's logger. Only successful decodes reach the wrapped collector, so it never receives
 * null.
 */
package com.lorvabex.zero27apps.ui.screens

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.logging.e
import io.github.jan.supabase.logging.i
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.broadcast.BroadcastPayload
import io.github.jan.supabase.realtime.broadcast.RealtimeBroadcast
import kotlin.reflect.typeOf
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

// Transforms each RealtimeBroadcast to a JsonObject; payloads that can't be decoded are dropped.
@OptIn(SupabaseInternal::class)
internal class BroadcastJsonCollector(
    private val collector: FlowCollector<JsonObject>,
    private val channel: RealtimeChannel,
) : FlowCollector<RealtimeBroadcast> {
    override suspend fun emit(value: RealtimeBroadcast) {
        val payload =
            when {
                value.payload is BroadcastPayload.Binary && JsonObject::class == ByteArray::class -> {
                    (value.payload as BroadcastPayload.Binary).data as JsonObject
                }

                value.payload is BroadcastPayload.Json ->
                    try {
                        // The JSON value is turned back into text and decoded again as a
                        // JsonObject; any decode failure is caught below.
                        channel.realtime.serializer
                            .decode(typeOf<JsonObject>(), (value.payload as BroadcastPayload.Json).value.toString())
                    } catch (
                        @Suppress("TooGenericExceptionCaught") e: Exception,
                    ) {
                        channel.logger.e(
                            e,
                        ) { "Dropped json broadcast, because the payload could not be decoded as ${JsonObject::class}" }
                        // Null makes the final check skip emitting, so one bad payload does not
                        // stop collection.
                        null
                    }

                else -> {
                    // Taken by any payload the branches above do not match; it is logged at info
                    // level rather than as an error.
                    channel.logger.i {
                        "Dropped binary broadcast, because the expected type is ${JsonObject::class}"
                    }
                    null
                }
            }
        if (payload != null) collector.emit(payload)
    }
}
