package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.Closeable

class ApiClient : Closeable {

    // ---- Todo candidates ------------------------------------------------------

    /** Active users (first 100) that can be picked as todo candidates. */
    suspend fun todoCandidates(): List<TodoCandidateDto> {
        val response = request(HttpMethod.Get, "/api/v1/users?limit=100&state=active")
        // Non-success statuses throw before decoding, so the body is only parsed as the success
        // shape.
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body<TodoCandidatesResponse>().users
    }

    // ---- Todo task surface (group task-list domain) ---------------------------

    /**
     * Tasks for a group. [state] filters by task state when given; [mine] adds
     * `assignee=me` (server-side, no client filter).
     */
    suspend fun todoTasks(groupId: String, state: String? = null, mine: Boolean = false): List<TodoTaskDto> {
        // The limit is always appended, so the query after "?" is never empty. With state "x" and
        // mine true, this gives "state=x&assignee=me&limit=100".
        val params = buildList {
            if (state != null) add("state=$state")
            if (mine) add("assignee=me")
            add("limit=100")
        }.joinToString("&")
        val response = request(HttpMethod.Get, "/api/v1/todo/groups/$groupId/tasks?$params")
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body<TodoTasksResponse>().tasks
    }

    suspend fun todoCreateTask(groupId: String, body: TodoCreateTaskBody): TodoTaskDto {
        val response = request(
            HttpMethod.Post,
            "/api/v1/todo/groups/$groupId/tasks",
            body = body,
            headers = idempotency(),
        )
        if (!response.status.isSuccess()) throw errorOf(response)
        // A successful response without a task is still an error; status 0 marks that no HTTP
        // failure occurred.
        return response.body<TodoTaskResponse>().task
            ?: throw ApiException("internal", 0, "missing task", null)
    }

    suspend fun todoTask(id: String): TodoTaskDetailResponse {
        val response = request(HttpMethod.Get, "/api/v1/todo/tasks/$id")
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body<TodoTaskDetailResponse>()
    }

}
