/*
 * Configures a Ktor HttpRequestBuilder as a PATCH, unlike the POST-based configurations beside it.
 * The content type and body come from the constructor. The body is handled in three cases. Null
 * gives NullBody, OutgoingContent goes through untyped, and anything else is typed as JsonObject.
 */
package io.github.jan.supabase.auth.passkey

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
 * The opt-in lets invoke assign builder.body and bodyType without setBody.
 */
@OptIn(InternalAPI::class)
internal class UpdatePasskeyRequestConfig(
    private val contentType: ContentType,
    private val body: Any?,
) : Function1<HttpRequestBuilder, Unit> {
    override fun invoke(builder: HttpRequestBuilder) {
        builder.method = HttpMethod.Patch
        builder.contentType(contentType)
        if (body == null) {
            builder.body = NullBody
            // If typeOf throws here, the type info holds the JsonObject class and a null KType.
            val type: KType? = try { typeOf<JsonObject>() } catch (e: Throwable) { null }
            builder.bodyType = TypeInfo(JsonObject::class, type)
        } else if (body is OutgoingContent) {
            builder.body = body
            // Prepared content is sent unchanged, with no type info for serialization.
            builder.bodyType = null
        } else {
            builder.body = body
            val type: KType? = try { typeOf<JsonObject>() } catch (e: Throwable) { null }
            builder.bodyType = TypeInfo(JsonObject::class, type)
        }
    }
}
