package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.Closeable

// Suspend calls for the to-do reopen, request, accept and deny endpoints, plus the listing
// of requests. Each call sends a request, checks its status and reads the typed body.
//
// Members declared elsewhere in the class and used here:
//   private fun idempotency(): Map<String, String>
//   private suspend fun request(method: HttpMethod, path: String, body: JsonObject? = null, flag: Boolean = false, extraHeaders: Map<String, String>? = null): HttpResponse
//   private suspend fun errorOf(response: HttpResponse): ApiException
//   private fun emptyBody(): JsonObject
class ApiClient : Closeable {

    // MARK: - To-Do List

    /** Reabre una tarea ya completada. */
    suspend fun todoReopen(id: String): TodoTaskDto {
            // id is inserted into the path unchanged.
            val path = "/api/v1/todo/tasks/$id/reopen"
            val res = request(HttpMethod.Post, path, body = emptyBody())
            if (!res.status.isSuccess()) throw errorOf(res)
            val body = res.body<TodoTaskResponse>()
            // A success response without a task becomes an ApiException with code "internal" and
            // status 0, so callers get the same exception type as for HTTP errors, never null.
            return body.task ?: throw ApiException("internal", 0, "missing task", null)
        }

        /** Request de copia a una tarea. Lleva las cabeceras de `idempotency()`. */
        suspend fun todoRequest(id: String): TodoRequestDto {
            val path = "/api/v1/todo/tasks/$id/requests"
            val res = request(HttpMethod.Post, path, body = emptyBody(), extraHeaders = idempotency())
            if (!res.status.isSuccess()) throw errorOf(res)
            val body = res.body<TodoRequestResponse>()
            return body.request ?: throw ApiException("internal", 0, "missing request", null)
        }

        /** Bandeja de requests según `direction`. */
        suspend fun todoRequests(direction: String): List<TodoRequestDto> {
            // direction is placed in the query string as given, so it must already be a valid
            // query value.
            val path = "/api/v1/todo/requests?direction=$direction"
            val res = request(HttpMethod.Get, path)
            if (!res.status.isSuccess()) throw errorOf(res)
            val body = res.body<TodoRequestsResponse>()
            // An empty list is returned as is; no fallback is applied.
            return body.requests
        }

        /** Acepta una request. */
        suspend fun todoAcceptRequest(id: String): TodoRequestDto {
            val path = "/api/v1/todo/requests/$id/accept"
            val res = request(HttpMethod.Post, path, body = emptyBody())
            if (!res.status.isSuccess()) throw errorOf(res)
            val body = res.body<TodoRequestResponse>()
            return body.request ?: throw ApiException("internal", 0, "missing request", null)
        }

        /** Deniega una request. */
        suspend fun todoDenyRequest(id: String): TodoRequestDto {
            val path = "/api/v1/todo/requests/$id/deny"
            val res = request(HttpMethod.Post, path, body = emptyBody())
            if (!res.status.isSuccess()) throw errorOf(res)
            val body = res.body<TodoRequestResponse>()
            return body.request ?: throw ApiException("internal", 0, "missing request", null)
        }

}
