package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.Closeable

class ApiClient : Closeable {

    // --- owe-no ---

    suspend fun oweGroups(): List<OweGroupDto> {
        val resp = request(HttpMethod.Get, "/api/v1/owe-no/groups")
        // Status is checked before decoding, so an error body is never parsed as a group list;
        // callers get the exception from errorOf instead.
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<OweGroupList>().groups
    }

    suspend fun oweGroup(id: String): OweGroupDetail {
        val resp = request(HttpMethod.Get, "/api/v1/owe-no/groups/$id")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<OweGroupDetail>()
    }

    suspend fun oweCreateGroup(name: String, currency: String, locale: String? = null): OweGroupDto {
        val resp = request(HttpMethod.Post, "/api/v1/owe-no/groups",
            OweCreateGroupBody(name, currency, locale)
        )
        if (!resp.status.isSuccess()) throw errorOf(resp)
        // The created group arrives wrapped in a response object, and only its group field is
        // returned.
        return resp.body<OweGroupResponse>().group
    }

    suspend fun oweMovements(groupId: String, limit: Int = 50, offset: Int = 0): List<OweMovementDto> {
        // Paging is by offset. With the default limit of 50, the second page starts at offset 50
        // and the third at offset 100.
        val resp = request(HttpMethod.Get, "/api/v1/owe-no/groups/$groupId/movements?limit=$limit&offset=$offset")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<OweMovementList>().movements
    }

    suspend fun oweBalances(groupId: String): List<OweBalanceDto> {
        val resp = request(HttpMethod.Get, "/api/v1/owe-no/groups/$groupId/balances")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<OweBalanceList>().balances
    }

}
