/*
 * Configures a Ktor HttpRequestBuilder as a POST with a chosen content type and body. A null body
 * becomes NullBody typed as JsonObject. Existing OutgoingContent is sent untyped. Any other value
 * is typed as JsonObject. Nothing changes after construction, so an instance can configure more
 * than one builder.
 */
package io.github.jan.supabase.auth.oauth

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * The opt-in allows setting builder.body and bodyType directly.
 */
@OptIn(InternalAPI::class)
internal class DenyAuthorizationRequestConfig(
    private val contentType: ContentType,
    private val body: Any?,
) : Function1<HttpRequestBuilder, Unit> {
    override fun invoke(builder: HttpRequestBuilder) {
        builder.method = HttpMethod.Post
        builder.contentType(contentType)
        if (body == null) {
            builder.body = NullBody
            // If reflection fails, the type info falls back to the JsonObject class alone.
            val type: KType? = try { typeOf<JsonObject>() } catch (e: Throwable) { null }
            builder.bodyType = TypeInfo(JsonObject::class, type)
        } else if (body is OutgoingContent) {
            builder.body = body
            // The bodyType is cleared, so the content is not serialized and is written out as is.
            builder.bodyType = null
        } else {
            builder.body = body
            val type: KType? = try { typeOf<JsonObject>() } catch (e: Throwable) { null }
            builder.bodyType = TypeInfo(JsonObject::class, type)
        }
    }
}
