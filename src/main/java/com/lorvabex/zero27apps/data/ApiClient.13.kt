package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.Closeable

// The suspending calls below fetch the owe import preview, the owe import commit, the Android
// app release info and the invitation preview. They share one pattern: send a request, check
// the status, then read the body or throw the decoded error.
// Members used here, declared elsewhere in the class:
//   suspend fun request(method: HttpMethod, path: String, body: Any?, withToken: Boolean, headers: Map<String, String>): HttpResponse
//     (body, withToken and headers have defaults)
//   private suspend fun errorOf(response: HttpResponse): ApiException
class ApiClient : Closeable {

    /** Dry-run of a CSV import for the group; a failed status throws the decoded [ApiException]. */
    suspend fun oweImportPreview(groupId: String, csv: String): OweImportPreviewDto {
        val response = request(HttpMethod.Post, "/api/v1/owe-no/groups/$groupId/imports/preview",
            OweImportPreviewBody(csv))
        // The status is checked before body(), because an error payload would otherwise be decoded
        // as the success DTO.
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body()
    }

    /** Runs a CSV import into the group. [confirmDuplicates] is only sent when true;
     *  [idempotencyKey], when set, goes out as the `Idempotency-Key` header, otherwise no
     *  extra header is sent. A failed status throws the decoded [ApiException]. */
    suspend fun oweImportCommit(
        groupId: String, csv: String, mapping: Map<String, String>,
        newMembers: List<OweImportNewMember>, confirmDuplicates: Boolean,
        idempotencyKey: String? = null,
    ): OweImportResultDto {
        // A false confirmDuplicates is passed as null rather than false, and a missing
        // idempotencyKey adds no header, so the request only carries what the caller actually set.
        val response = request(
            HttpMethod.Post,
            "/api/v1/owe-no/groups/$groupId/imports",
            OweImportCommitBody(
                csv = csv,
                mapping = mapping,
                newMembers = newMembers,
                confirmDuplicates = if (confirmDuplicates) true else null,
            ),
            headers = idempotencyKey?.let { mapOf("Idempotency-Key" to it) } ?: emptyMap(),
        )
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body()
    }

    /** The current Android release info; a failed status throws the decoded [ApiException]. */
    suspend fun androidApp(): AndroidReleaseDto {
        val response = request(HttpMethod.Get, "/api/v1/app/android")
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body()
    }

    /** An invitation's preview by its token, requested without the bearer token. A failed
     *  status throws the decoded [ApiException]. */
    suspend fun invitationPreview(token: String): InvitationPreviewDto {
        // This call sends no bearer token, so it works without a signed-in session.
        val response = request(HttpMethod.Get, "/api/v1/invitations/$token/preview", withToken = false)
        if (!response.status.isSuccess()) throw errorOf(response)
        // The response wraps the preview in an envelope, and only its invitation field is
        // returned.
        return response.body<InvitationPreviewResponse>().invitation
    }
}
