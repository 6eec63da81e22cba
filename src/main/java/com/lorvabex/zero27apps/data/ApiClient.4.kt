package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.Closeable

class ApiClient : Closeable {


    @Throws(ApiException::class)
    suspend fun todoUpdateGroup(groupId: String, body: TodoUpdateGroupBody): TodoGroupDto {
        val resp = request(HttpMethod.Patch, "/api/v1/todo/groups/$groupId", body)
        // Non-2xx statuses throw before decoding, so the body is parsed as a group reply only on
        // success.
        if (!resp.status.isSuccess()) throw errorOf(resp)
        // A 2xx reply without a group still fails, as an ApiException built with "internal" and 0,
        // so callers never receive null.
        return resp.body<TodoGroupResponse>().group
            ?: throw ApiException("internal", 0, "missing group", null)
    }

    /**
     * Only the status is checked; any reply body is ignored.
     */
    suspend fun todoDeleteGroup(groupId: String) {
        val resp = request(HttpMethod.Delete, "/api/v1/todo/groups/$groupId")
        if (!resp.status.isSuccess()) throw errorOf(resp)
    }

    // ----- Miembros del grupo -----

    suspend fun todoMembers(groupId: String): List<TodoMemberDto> {
        val resp = request(HttpMethod.Get, "/api/v1/todo/groups/$groupId/members")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<TodoMembersResponse>().members
    }

    /**
     * Returns the member list sent back in the reply.
     */
    suspend fun todoAddMember(groupId: String, userId: String): List<TodoMemberDto> {
        val resp = request(HttpMethod.Post, "/api/v1/todo/groups/$groupId/members", TodoAddMemberBody(userId))
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<TodoMembersResponse>().members
    }

    suspend fun todoRemoveMember(groupId: String, userId: String): List<TodoMemberDto> {
        val resp = request(HttpMethod.Delete, "/api/v1/todo/groups/$groupId/members/$userId")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<TodoMembersResponse>().members
    }

}
