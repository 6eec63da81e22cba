package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.Closeable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file shows part of the class ApiClient. This part covers revoking the user's
// own device, revoking other devices and other sessions, updating the current user's
// profile, and listing the user's invitations.
// Members used here that are declared in other parts of the class:
//   suspend fun request(method: HttpMethod, path: String, body: Any? = null, flag: Boolean = false, params: Map<String, Any?>? = null): HttpResponse
//   private suspend fun expectSuccess(response: HttpResponse)
//   private suspend fun errorOf(response: HttpResponse): ApiException
class ApiClient : Closeable {

    suspend fun revokeOwnDevice(deviceId: String) {
        // The sessions=local query is written into the path string itself rather than passed
        // through params.
        val response = request(HttpMethod.Delete, "/api/v1/devices/$deviceId?sessions=local")
        expectSuccess(response)
    }

    suspend fun revokeOtherDevices(keepDeviceId: String): RevokeOthersResponse {
        // The body is a hand-built JSON object whose only key is keep_device_id.
        val body = buildJsonObject {
            put("keep_device_id", keepDeviceId)
        }
        val response = request(HttpMethod.Post, "/api/v1/me/devices/revoke-others", body = body)
        // Failure statuses throw before the body is read, so body() only ever decodes a success
        // payload.
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body()
    }

    suspend fun revokeOtherSessions(keepSessionId: String): RevokeOthersResponse {
        val response = request(
            HttpMethod.Post,
            "/api/v1/me/sessions/revoke-others",
            body = RevokeOtherSessionsRequest(keepSessionId),
        )
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body()
    }

    suspend fun patchMe(patch: PatchMeRequest): UserDto {
        val response = request(HttpMethod.Patch, "/api/v1/me", body = patch)
        if (!response.status.isSuccess()) throw errorOf(response)
        // The server wraps the updated user in a MeResponse envelope, so only its user field is
        // returned to callers.
        return response.body<MeResponse>().user
    }

    suspend fun myInvitations(): MeInvitationsResponse {
        val response = request(HttpMethod.Get, "/api/v1/me/invitations")
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body()
    }
}
