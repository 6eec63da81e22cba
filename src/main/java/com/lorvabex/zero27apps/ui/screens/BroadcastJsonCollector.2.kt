package com.lorvabex.zero27apps.ui.screens

import io.github.jan.supabase.logging.LogLevel
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.broadcast.BroadcastPayload
import io.github.jan.supabase.realtime.broadcast.RealtimeBroadcast
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.typeOf

/**
 * Convierte cada broadcast en un JsonObject; los que no se pueden decodificar
 * se descartan y se registran en el log del canal.
 */
internal class BroadcastJsonCollector(
    private val collector: FlowCollector<JsonObject>,
    private val channel: RealtimeChannel
) : FlowCollector<RealtimeBroadcast> {
    override suspend fun emit(value: RealtimeBroadcast) {
        val payload = value.payload
        val decoded = if (payload is BroadcastPayload.Binary && ByteArray::class.java == JsonObject::class.java) {
            @Suppress("UNCHECKED_CAST")
            (value.payload as BroadcastPayload.Binary).data as JsonObject
        } else if (payload is BroadcastPayload.Json) {
            try {
                // The payload is re-serialized to text and decoded; a failure is logged and yields
                // null, so one bad broadcast never ends collection.
                channel.realtime.serializer.decode<JsonObject>(typeOf<JsonObject>(), payload.value.toString())
            } catch (e: Exception) {
                val logger = channel.logger
                val processor = logger.processor
                // Checking the level first skips building the message when ERROR logging is off.
                if (processor.isEnabled(LogLevel.ERROR)) {
                    processor.processLog(
                        LogLevel.ERROR,
                        logger.tag,
                        e,
                        "Dropped json broadcast, because the payload could not be decoded as ${JsonObject::class}"
                    )
                }
                null
            }
        } else {
            val logger = channel.logger
            val processor = logger.processor
            if (processor.isEnabled(LogLevel.INFO)) {
                processor.processLog(
                    LogLevel.INFO,
                    logger.tag,
                    null,
                    "Dropped binary broadcast, because the expected type is ${JsonObject::class}"
                )
            }
            null
        }
        // Null means the broadcast was dropped, so downstream sees nothing for it.
        if (decoded != null) collector.emit(decoded)
    }
}
