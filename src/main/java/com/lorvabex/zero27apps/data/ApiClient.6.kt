package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.Closeable

class ApiClient : Closeable {

    // ----- Todo -------------------------------------------------------------

    suspend fun todoUpdateTask(id: String, body: TodoUpdateTaskBody): TodoTaskDto {
        val r = request(HttpMethod.Patch, "/api/v1/todo/tasks/$id", body)
        // A non-2xx status becomes an exception before decoding, so the body is only decoded from
        // successful responses.
        if (!r.status.isSuccess()) throw errorOf(r)
        val decoded = r.body<TodoTaskResponse>()
        // A 2xx response whose body has no task still fails, as an "internal" ApiException, so
        // callers never get null.
        return decoded.task ?: throw ApiException("internal", 0, "missing task", null)
    }

    suspend fun todoDeleteTask(id: String) {
        val r = request(HttpMethod.Delete, "/api/v1/todo/tasks/$id")
        // No body is decoded here; a success status is the whole result.
        if (!r.status.isSuccess()) throw errorOf(r)
    }

    suspend fun todoClaim(id: String): TodoTaskDto {
        // An empty body is sent rather than none, as for release and complete.
        val r = request(HttpMethod.Post, "/api/v1/todo/tasks/$id/claim", emptyBody())
        if (!r.status.isSuccess()) throw errorOf(r)
        val decoded = r.body<TodoTaskResponse>()
        return decoded.task ?: throw ApiException("internal", 0, "missing task", null)
    }

    suspend fun todoRelease(id: String): TodoTaskDto {
        val r = request(HttpMethod.Post, "/api/v1/todo/tasks/$id/release", emptyBody())
        if (!r.status.isSuccess()) throw errorOf(r)
        val decoded = r.body<TodoTaskResponse>()
        return decoded.task ?: throw ApiException("internal", 0, "missing task", null)
    }

    /**
     * Completes the task on the server. The idempotency headers keep a
     * repeated request from being applied twice.
     */
    suspend fun todoComplete(id: String): TodoTaskDto {
        val r = request(
            HttpMethod.Post,
            "/api/v1/todo/tasks/$id/complete",
            emptyBody(),
            headers = idempotency(),
        )
        if (!r.status.isSuccess()) throw errorOf(r)
        val decoded = r.body<TodoTaskResponse>()
        return decoded.task ?: throw ApiException("internal", 0, "missing task", null)
    }
}
