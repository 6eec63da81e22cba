package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.Closeable

class ApiClient : Closeable {

    suspend fun oweSettlement(groupId: String): OweSettlementDto {
        val response: HttpResponse = request(
            method = HttpMethod.Get,
            path = "/api/v1/owe-no/groups/$groupId/settlement",
        )
        // The status is checked before the body is read, so an error reply is never parsed as
        // OweSettlementDto.
        if (!response.status.isSuccess()) {
            throw errorOf(response)
        }
        return response.body<OweSettlementDto>()
    }

    suspend fun oweCreateMovement(groupId: String, body: OweCreateMovementBody): OweMovementDto {
        val response: HttpResponse = request(
            method = HttpMethod.Post,
            path = "/api/v1/owe-no/groups/$groupId/movements",
            body = body,
        )
        if (!response.status.isSuccess()) {
            throw errorOf(response)
        }
        // The reply wraps the movement in OweMovementResponse; only its movement field is returned
        // to callers.
        return response.body<OweMovementResponse>().movement
    }

    /**
     * No body is sent or parsed here; only the response status is checked through expectSuccess.
     */
    suspend fun oweAcceptInvitation(groupId: String) {
        val response = request(
            method = HttpMethod.Post,
            path = "/api/v1/owe-no/groups/$groupId/members/accept",
        )
        expectSuccess(response)
    }

    suspend fun oweDeclineInvitation(groupId: String) {
        val response = request(
            method = HttpMethod.Post,
            path = "/api/v1/owe-no/groups/$groupId/members/decline",
        )
        expectSuccess(response)
    }

    suspend fun oweAddMember(groupId: String, body: OweAddMemberBody): OweMemberDto {
        val response: HttpResponse = request(
            method = HttpMethod.Post,
            path = "/api/v1/owe-no/groups/$groupId/members",
            body = body,
        )
        if (!response.status.isSuccess()) {
            throw errorOf(response)
        }
        // Like movements, the created member arrives wrapped and only the member field is
        // returned.
        return response.body<OweMemberResponse>().member
    }

    suspend fun oweRemoveMember(groupId: String, memberId: String, mode: String? = null) {
        // A null mode sends no query string; otherwise mode is appended as is, so mode "x" with
        // member "m1" gives ".../members/m1?mode=x".
        val q = if (mode == null) "" else "?mode=$mode"
        val response = request(
            method = HttpMethod.Delete,
            path = "/api/v1/owe-no/groups/$groupId/members/$memberId$q",
        )
        expectSuccess(response)
    }
}
