package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.Closeable
import java.util.UUID

class ApiClient : Closeable {

    // MARK: To-do

    suspend fun todoBoard(groupId: String): TodoBoardDto {
        val res = request(HttpMethod.Get, "/api/v1/todo/groups/$groupId/power")
        // Non-success statuses are thrown via errorOf before the body is decoded.
        if (!res.status.isSuccess()) throw errorOf(res)
        return res.body<TodoBoardResponse>().board ?: TodoBoardDto()
    }

    suspend fun todoCloseSeason(groupId: String): TodoBoardDto {
        val res = request(
            HttpMethod.Post, "/api/v1/todo/groups/$groupId/season/close",
            body = emptyBody(),
        )
        if (!res.status.isSuccess()) throw errorOf(res)
        return res.body<TodoBoardResponse>().board ?: TodoBoardDto()
    }

    suspend fun todoSeasons(groupId: String): List<TodoSeasonDto> {
        val res = request(HttpMethod.Get, "/api/v1/todo/groups/$groupId/seasons")
        if (!res.status.isSuccess()) throw errorOf(res)
        return res.body<TodoSeasonsResponse>().seasons
    }

    @Throws(ApiException::class)
    suspend fun todoSeason(groupId: String, number: Int): TodoSeasonDto {
        val res = request(HttpMethod.Get, "/api/v1/todo/groups/$groupId/seasons/$number")
        if (!res.status.isSuccess()) throw errorOf(res)
        // A success status whose body lacks a season is still thrown as a not_found ApiException
        // with code 404, matching a real missing season.
        return res.body<TodoSeasonResponse>().season
            ?: throw ApiException("not_found", 404, "missing season", null)
    }

    suspend fun todoCategories(): List<TodoCategoryDto> {
        val res = request(HttpMethod.Get, "/api/v1/todo/categories")
        if (!res.status.isSuccess()) throw errorOf(res)
        return res.body<TodoCategoriesResponse>().categories
    }

    // Header with a fresh random key so the server can de-duplicate retried requests.
    private fun idempotency(): Map<String, String> =
        mapOf("Idempotency-Key" to UUID.randomUUID().toString())

}
