package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.Closeable

class ApiClient : Closeable {
    suspend fun oweCreateCategory(groupId: String, name: String): OweCategoryDto {
        val r = request(HttpMethod.Post, "/api/v1/owe-no/groups/$groupId/categories",
            body = OweCategoryBody(name = name))
        // The status is checked before decoding, so an error response is never parsed as a
        // category.
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body<OweCategoryResponse>().category
    }

    /**
     * Pass only what should change: name, archived, or both. Either left out defaults to null.
     */
    suspend fun oweUpdateCategory(groupId: String, categoryId: String,
                                   name: String? = null, archived: Boolean? = null): OweCategoryDto {
        val r = request(HttpMethod.Patch, "/api/v1/owe-no/groups/$groupId/categories/$categoryId",
            body = OweCategoryBody(name = name, archived = archived))
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body<OweCategoryResponse>().category
    }

    /**
     * Reuses the create body, so an update sends the same fields as a create.
     */
    suspend fun oweUpdateMovement(groupId: String, movementId: String, body: OweCreateMovementBody) {
        val r = request(HttpMethod.Patch, "/api/v1/owe-no/groups/$groupId/movements/$movementId", body = body)
        expectSuccess(r)
    }

    suspend fun oweDeleteMovement(groupId: String, movementId: String) {
        val r = request(HttpMethod.Delete, "/api/v1/owe-no/groups/$groupId/movements/$movementId")
        expectSuccess(r)
    }

    suspend fun oweLinkMember(groupId: String, memberId: String, userId: String) {
        val r = request(HttpMethod.Post, "/api/v1/owe-no/groups/$groupId/members/$memberId/link",
            body = OweLinkBody(userId = userId))
        expectSuccess(r)
    }

    suspend fun oweBlockMember(groupId: String, memberId: String, mode: String? = null) {
        // Optional block mode is sent as a query parameter
        val qs = if (mode != null) "?mode=$mode" else ""
        val r = request(HttpMethod.Post, "/api/v1/owe-no/groups/$groupId/members/$memberId/block$qs")
        expectSuccess(r)
    }

}
