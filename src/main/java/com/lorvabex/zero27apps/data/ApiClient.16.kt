package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.Closeable
import kotlinx.serialization.json.buildJsonObject

class ApiClient : Closeable {

    /** Creates a member invitation for the current member. */
    public suspend fun createMemberInvitation(): CreatedInvitationResponse {
        // The body is an empty JSON object, so this POST always sends `{}`, unlike createJoinCode,
        // which sends no body at all.
        val response: HttpResponse =
            request(
                HttpMethod.Post,
                "/api/v1/me/invitations",
                body =
                buildJsonObject {
                }
            )
        if (response.status.isSuccess()) {
            return response.body<CreatedInvitationResponse>()
        }
        // Any non-2xx status is thrown as the result of errorOf, so the body is decoded only on
        // success.
        throw errorOf(response)
    }

    /** Revokes one member invitation and returns no response body. */
    public suspend fun revokeMemberInvitation(id: String) {
        val response: HttpResponse =
            request(HttpMethod.Delete, "/api/v1/me/invitations/$id")
        // No body is read here, so nothing is returned for a successful status.
        expectSuccess(response)
    }

    /** Creates a join code for the current member. */
    public suspend fun createJoinCode(): JoinCodeDto {
        val response: HttpResponse =
            request(HttpMethod.Post, "/api/v1/me/join-codes")
        if (response.status.isSuccess()) {
            return response.body<JoinCodeDto>()
        }
        throw errorOf(response)
    }

    /** Exchanges a join code; the request passes `false` for the request flag. */
    public suspend fun exchangeJoinCode(code: String): JoinCodeExchangeDto {
        // This is the only call that passes a null body together with the false flag; every other
        // call omits that argument.
        val response: HttpResponse =
            request(HttpMethod.Post, "/api/v1/join-codes/$code/exchange", null, false)
        if (response.status.isSuccess()) {
            return response.body<JoinCodeExchangeDto>()
        }
        throw errorOf(response)
    }

    /** Requests additional invitation quota for the current member. */
    public suspend fun requestInvitationQuota(
        amount: Int,
        reason: String,
    ): InvitationRequestDto {
        val response: HttpResponse =
            request(
                HttpMethod.Post,
                "/api/v1/me/invitation-requests",
                body = RequestInvitationQuotaBody(amount, reason)
            )
        if (response.status.isSuccess()) {
            // The response arrives wrapped in InvitationRequestResponse, and only its request
            // field is returned to the caller.
            return response.body<InvitationRequestResponse>().request
        }
        throw errorOf(response)
    }

    /** Cancels one invitation-quota request for the current member. */
    public suspend fun cancelInvitationRequest(id: String) {
        val response: HttpResponse =
            request(HttpMethod.Post, "/api/v1/me/invitation-requests/$id/cancel")
        expectSuccess(response)
    }

}
