package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.Closeable

class ApiClient : Closeable {

        // ── Unblock member ──
        suspend fun oweUnblockMember(groupId: String, memberId: String) {
            // Unblocking is a DELETE on the member's block sub-resource; nothing is returned, so
            // expectSuccess alone reports failure.
            val response = request(HttpMethod.Delete, "/api/v1/owe-no/groups/$groupId/members/$memberId/block")
            expectSuccess(response)
        }

        /** POST /api/v1/owe-no/groups/{id}/leave · desvincula al usuario del grupo. */
        suspend fun oweLeaveGroup(groupId: String) {
            val response = request(HttpMethod.Post, "/api/v1/owe-no/groups/$groupId/leave")
            expectSuccess(response)
        }

        // ── Imports / Categories / Identities / Summary / Mapping ──
        suspend fun oweCategories(groupId: String): List<OweCategoryDto> {
            val response = request(HttpMethod.Get, "/api/v1/owe-no/groups/$groupId/categories")
            // Status is checked before decoding, so an error payload is never parsed as a category
            // list; failures surface as the errorOf exception.
            if (!response.status.isSuccess()) throw errorOf(response)
            // The list arrives wrapped in an object; callers get only the bare list.
            return response.body<OweCategoryList>().categories
        }

        suspend fun oweIdentities(groupId: String): List<OweIdentityDto> {
            val response = request(HttpMethod.Get, "/api/v1/owe-no/groups/$groupId/imports/identities")
            if (!response.status.isSuccess()) throw errorOf(response)
            return response.body<OweIdentityList>().identities
        }

        suspend fun oweSummary(groupId: String): OweGroupSummaryDto {
            val response = request(HttpMethod.Get, "/api/v1/owe-no/groups/$groupId/summary")
            if (!response.status.isSuccess()) throw errorOf(response)
            // The summary is wrapped in a response envelope too.
            return response.body<OweGroupSummaryResponse>().summary
        }

        suspend fun oweMappingOptions(groupId: String): List<OweMappingOptionDto> {
            val response = request(HttpMethod.Get, "/api/v1/owe-no/groups/$groupId/imports/mapping")
            if (!response.status.isSuccess()) throw errorOf(response)
            return response.body<OweMappingOptionList>().options
        }

}
