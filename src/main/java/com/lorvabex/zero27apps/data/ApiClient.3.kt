package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.Closeable

// Suspending calls to the backend API; each one throws the error from errorOf on a non-success status.
class ApiClient : Closeable {

    suspend fun myModules(limit: Int): MyModulesResponse {
        val resp = request(HttpMethod.Get, "/api/v1/me/modules?limit=$limit")
        // The status is checked before decoding, so an error body is never parsed as
        // MyModulesResponse.
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<MyModulesResponse>()
    }

    suspend fun dashboard(surface: String): DashboardResponse {
        val resp = request(HttpMethod.Get, "/api/v1/me/dashboard?surface=$surface")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<DashboardResponse>()
    }

    suspend fun todoGroups(): List<TodoGroupDto> {
        val resp = request(HttpMethod.Get, "/api/v1/todo/groups")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<TodoGroupsResponse>().groups
    }

    /**
     * Declares ApiException to callers written in Java or Swift.
     */
    @Throws(ApiException::class)
    suspend fun todoCreateGroup(
        name: String,
        powerEnabled: Boolean? = null,
        powerPeriod: String? = null,
    ): TodoGroupDto {
        val body = TodoCreateGroupBody(name = name, powerEnabled = powerEnabled, powerPeriod = powerPeriod)
        val resp = request(HttpMethod.Post, "/api/v1/todo/groups", body)
        if (!resp.status.isSuccess()) throw errorOf(resp)
        val env = resp.body<TodoGroupResponse>()
        // A success status without a group still throws, so callers never get a null group.
        return env.group ?: throw ApiException("internal", 0, "missing group", null)
    }
}
