/*
 * Wraps a Ktor HTTP client to call a JSON backend under baseUrl, with one suspend method per
 * endpoint that returns a decoded DTO or throws ApiException. Every endpoint method goes through
 * request, which calls send to build and run the HTTP call. On a 401 for an authenticated call,
 * request asks the refresh or restoreSession callbacks for new credentials and sends once more. A
 * second 401, or a failed restore, lands in sessionRevoked, which uses the shared sessionEnded
 * flag so that onSessionEnded runs once until resetSessionState clears it. errorOf turns
 * non-success statuses into ApiException, and send turns I/O failures into network ApiExceptions.
 */
package com.lorvabex.zero27apps.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.Closeable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/** Always returns null: no Vercel protection bypass value is produced. */
internal fun vercelProtectionBypass(baseUrl: String, token: String = ""): String? = null

/**
 * The token lambda is read on every send, so the retry after a refresh picks up the new token
 * without rebuilding the client. refresh and restoreSession are only called from request after a
 * 401 on an authenticated call, and onSessionEnded is only called from sessionRevoked.
 */
class ApiClient(
    private val baseUrl: String,
    engine: HttpClientEngine,
    /** Devuelve el JWT actual (para el header Authorization). */
    private val token: () -> String?,
    /** Intenta renovar la sesión y devuelve el resultado. */
    private val refresh: suspend () -> RefreshResult,
    private val onSessionEnded: suspend () -> Unit = {},
    /** Deployment protection bypass secret. */
    private val protectionBypass: String = "",
    /** Intenta restaurar el acceso online; devuelve true si lo logró. */
    private val restoreSession: suspend () -> Boolean = { false },
) : Closeable {

    // Guard atómico de fin de sesión. Se resetea con resetSessionState().
    private val sessionEnded = AtomicBoolean(false)

    // This configuration is used both for decoding and, through ContentNegotiation, for encoding.
    // Unknown response fields are ignored. A null property is left out of the request JSON instead
    // of being sent as null. Properties still at their default values are not encoded at all.
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = false
    }

    // With expectSuccess off, Ktor returns 4xx and 5xx responses instead of throwing. This is what
    // lets request inspect a 401 and retry, and lets each endpoint method pass failures to
    // errorOf.
    private val http = HttpClient(engine) {
        expectSuccess = false // gestionamos los códigos a mano
        install(ContentNegotiation) { json(json) }
    }

    /** URL absoluta del icono de un módulo. */
    fun moduleIconUrl(key: String): String = "$baseUrl/api/v1/modules/$key/icon"

    // ── Preferencias de notificaciones ──

    suspend fun notificationPreferences(deviceId: String): NotificationPreferencesDto {
        // Nearly every endpoint below has this shape: request handles auth and the 401 retry, then
        // a non-success status becomes the ApiException from errorOf, and only a successful body
        // is decoded.
        val r = request(HttpMethod.Get, "/api/v1/devices/$deviceId/notification-preferences")
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body()
    }
    suspend fun updateNotificationPreferences(
        deviceId: String, body: NotificationPreferencesBody,
    ): NotificationPreferencesDto {
        val r = request(HttpMethod.Put, "/api/v1/devices/$deviceId/notification-preferences", body)
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body()
    }

    /** Resetea el flag `sessionEnded` para permitir que el próximo 401
     * cierre sesión. */
    fun resetSessionState() {
        // sessionRevoked flips this flag with compareAndSet. After one revoked session, no later
        // 401 calls onSessionEnded again until this runs, so call it once a new session is in
        // place.
        sessionEnded.set(false)
    }

    // ── Instancia ──

    suspend fun instance(): InstanceResponse {
        val r = request(HttpMethod.Get, "/api/v1/instance")
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body()
    }

    // ── Sesión ──

    suspend fun me(): UserDto {
        val r = request(HttpMethod.Get, "/api/v1/me")
        if (!r.status.isSuccess()) throw errorOf(r)
        // The user arrives wrapped in a MeResponse, and only its user field is returned.
        return r.body<MeResponse>().user
    }


    // Suspending calls to the backend API; each one throws the error from errorOf on a non-success status.

    suspend fun myModules(limit: Int = 20): MyModulesResponse {
        // limit goes into the query string as given; with the default the path ends in
        // "?limit=20".
        val resp = request(HttpMethod.Get, "/api/v1/me/modules?limit=$limit")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<MyModulesResponse>()
    }

    // surface goes into the query string unchanged.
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

    // @Throws declares ApiException as a checked exception for Java callers; Kotlin callers are
    // not forced to catch it. It can come from errorOf, from send as a network failure, or from
    // the missing-group check below.
    @Throws(ApiException::class)
    suspend fun todoCreateGroup(
        name: String,
        powerEnabled: Boolean? = null,
        powerPeriod: String? = null,
    ): TodoGroupDto {
        val body = TodoCreateGroupBody(name = name, powerEnabled = powerEnabled, powerPeriod = powerPeriod)
        val resp = request(HttpMethod.Post, "/api/v1/todo/groups", body)
        if (!resp.status.isSuccess()) throw errorOf(resp)
        // A success status whose body has no group becomes an ApiException with code internal and
        // status 0. Callers can tell it apart from an HTTP failure by that zero status.
        return resp.body<TodoGroupResponse>().group
            ?: throw ApiException("internal", 0, "missing group", null)
    }


    @Throws(ApiException::class)
    suspend fun todoUpdateGroup(groupId: String, body: TodoUpdateGroupBody): TodoGroupDto {
        val resp = request(HttpMethod.Patch, "/api/v1/todo/groups/$groupId", body)
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<TodoGroupResponse>().group
            ?: throw ApiException("internal", 0, "missing group", null)
    }

    // Only the status is checked, and any response body is ignored.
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

    suspend fun todoAddMember(groupId: String, userId: String): List<TodoMemberDto> {
        val resp = request(HttpMethod.Post, "/api/v1/todo/groups/$groupId/members", TodoAddMemberBody(userId))
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<TodoMembersResponse>().members
    }

    suspend fun todoRemoveMember(groupId: String, userId: String): List<TodoMemberDto> {
        // The member is removed with a DELETE on their own path segment, and the members list from
        // the response is returned.
        val resp = request(HttpMethod.Delete, "/api/v1/todo/groups/$groupId/members/$userId")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<TodoMembersResponse>().members
    }


    // ---- Todo candidates ------------------------------------------------------

    /** Active users (first 100) that can be picked as todo candidates. */
    suspend fun todoCandidates(): List<TodoCandidateDto> {
        // The limit of 100 and state=active are fixed in the query string.
        val response = request(HttpMethod.Get, "/api/v1/users?limit=100&state=active")
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body<TodoCandidatesResponse>().users
    }

    // ---- Todo task surface (group task-list domain) ---------------------------

    /**
     * Tasks for a group. [state] filters by task state when given; [mine] adds
     * `assignee=me` (server-side, no client filter).
     */
    suspend fun todoTasks(groupId: String, state: String? = null, mine: Boolean = false): List<TodoTaskDto> {
        // Parts are joined with '&' in this order, and limit=100 is always last. For state =
        // "open" and mine = true the query is "state=open&assignee=me&limit=100"; with neither it
        // is just "limit=100".
        val params = buildList {
            if (state != null) add("state=$state")
            if (mine) add("assignee=me")
            add("limit=100")
        }.joinToString("&")
        val response = request(HttpMethod.Get, "/api/v1/todo/groups/$groupId/tasks?$params")
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body<TodoTasksResponse>().tasks
    }

    suspend fun todoCreateTask(groupId: String, body: TodoCreateTaskBody): TodoTaskDto {
        // idempotency() is evaluated once, before request runs. If request re-sends after a token
        // refresh, both attempts carry the same Idempotency-Key.
        val response = request(
            HttpMethod.Post,
            "/api/v1/todo/groups/$groupId/tasks",
            body = body,
            extraHeaders = idempotency(),
        )
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body<TodoTaskResponse>().task
            ?: throw ApiException("internal", 0, "missing task", null)
    }

    // Returns the whole detail response, not only its task.
    suspend fun todoTask(id: String): TodoTaskDetailResponse {
        val response = request(HttpMethod.Get, "/api/v1/todo/tasks/$id")
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body<TodoTaskDetailResponse>()
    }


    // ----- Todo -------------------------------------------------------------

    suspend fun todoUpdateTask(id: String, body: TodoUpdateTaskBody): TodoTaskDto {
        // A success body without a task is reported as an internal ApiException with status 0, as
        // in the other task calls.
        val r = request(HttpMethod.Patch, "/api/v1/todo/tasks/$id", body)
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body<TodoTaskResponse>().task
            ?: throw ApiException("internal", 0, "missing task", null)
    }

    suspend fun todoDeleteTask(id: String) {
        val r = request(HttpMethod.Delete, "/api/v1/todo/tasks/$id")
        if (!r.status.isSuccess()) throw errorOf(r)
    }

    suspend fun todoClaim(id: String): TodoTaskDto {
        // emptyBody() sends "{}" with a JSON content type. The body-less POSTs further down send
        // no body and no Content-Type.
        val r = request(HttpMethod.Post, "/api/v1/todo/tasks/$id/claim", emptyBody())
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body<TodoTaskResponse>().task
            ?: throw ApiException("internal", 0, "missing task", null)
    }

    suspend fun todoRelease(id: String): TodoTaskDto {
        val r = request(HttpMethod.Post, "/api/v1/todo/tasks/$id/release", emptyBody())
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body<TodoTaskResponse>().task
            ?: throw ApiException("internal", 0, "missing task", null)
    }

    /**
     * Completes the task on the server. The idempotency headers keep a
     * repeated request from being applied twice.
     */
    suspend fun todoComplete(id: String): TodoTaskDto {
        val r = request(
            HttpMethod.Post,
            "/api/v1/todo/tasks/$id/complete",
            emptyBody(),
            extraHeaders = idempotency(),
        )
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body<TodoTaskResponse>().task
            ?: throw ApiException("internal", 0, "missing task", null)
    }

    // Suspend calls for the to-do reopen, request, accept and deny endpoints, plus the listing
    // of requests. Each call sends a request, checks its status and reads the typed body.

    // MARK: - To-Do List

    /** Reabre una tarea ya completada. */
    suspend fun todoReopen(id: String): TodoTaskDto {
            val path = "/api/v1/todo/tasks/$id/reopen"
            val res = request(HttpMethod.Post, path, body = emptyBody())
            if (!res.status.isSuccess()) throw errorOf(res)
            return res.body<TodoTaskResponse>().task
                ?: throw ApiException("internal", 0, "missing task", null)
        }

        /** Request de copia a una tarea. Lleva las cabeceras de `idempotency()`. */
        suspend fun todoRequest(id: String): TodoRequestDto {
            val path = "/api/v1/todo/tasks/$id/requests"
            // Creating a request carries a fresh idempotency key; the accept and deny calls below
            // do not.
            val res = request(HttpMethod.Post, path, body = emptyBody(), extraHeaders = idempotency())
            if (!res.status.isSuccess()) throw errorOf(res)
            return res.body<TodoRequestResponse>().request
                ?: throw ApiException("internal", 0, "missing request", null)
        }

        /** Bandeja de requests según `direction`. */
        suspend fun todoRequests(direction: String): List<TodoRequestDto> {
            // direction goes into the query string unchanged.
            val path = "/api/v1/todo/requests?direction=$direction"
            val res = request(HttpMethod.Get, path)
            if (!res.status.isSuccess()) throw errorOf(res)
            return res.body<TodoRequestsResponse>().requests
        }

        /** Acepta una request. */
        suspend fun todoAcceptRequest(id: String): TodoRequestDto {
            val path = "/api/v1/todo/requests/$id/accept"
            // Accept and deny both post "{}" and decode the updated request; a success body
            // without one becomes an internal ApiException with status 0.
            val res = request(HttpMethod.Post, path, body = emptyBody())
            if (!res.status.isSuccess()) throw errorOf(res)
            return res.body<TodoRequestResponse>().request
                ?: throw ApiException("internal", 0, "missing request", null)
        }

        /** Deniega una request. */
        suspend fun todoDenyRequest(id: String): TodoRequestDto {
            val path = "/api/v1/todo/requests/$id/deny"
            val res = request(HttpMethod.Post, path, body = emptyBody())
            if (!res.status.isSuccess()) throw errorOf(res)
            return res.body<TodoRequestResponse>().request
                ?: throw ApiException("internal", 0, "missing request", null)
        }


    // MARK: To-do

    suspend fun todoBoard(groupId: String): TodoBoardDto {
        val res = request(HttpMethod.Get, "/api/v1/todo/groups/$groupId/power")
        if (!res.status.isSuccess()) throw errorOf(res)
        return res.body<TodoBoardResponse>().board ?: TodoBoardDto()
    }

    suspend fun todoCloseSeason(groupId: String): TodoBoardDto {
        // Closing a season posts an empty JSON object and returns the board from the response,
        // with the same default fallback.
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
        // with status 404, matching a real missing season.
        return res.body<TodoSeasonResponse>().season
            ?: throw ApiException("not_found", 404, "missing season", null)
    }

    // The category list takes no group id and is the same call for every group.
    suspend fun todoCategories(): List<TodoCategoryDto> {
        val res = request(HttpMethod.Get, "/api/v1/todo/categories")
        if (!res.status.isSuccess()) throw errorOf(res)
        return res.body<TodoCategoriesResponse>().categories
    }

    // Header with a fresh random key so the server can de-duplicate retried requests.
    private fun idempotency(): Map<String, String> =
        mapOf("Idempotency-Key" to UUID.randomUUID().toString())


    // --- owe-no ---

    suspend fun oweGroups(): List<OweGroupDto> {
        val resp = request(HttpMethod.Get, "/api/v1/owe-no/groups")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<OweGroupList>().groups
    }

    suspend fun oweGroup(id: String): OweGroupDetail {
        val resp = request(HttpMethod.Get, "/api/v1/owe-no/groups/$id")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<OweGroupDetail>()
    }

    // locale is passed on to OweCreateGroupBody; with explicitNulls off, a null property is not
    // written to the JSON.
    suspend fun oweCreateGroup(name: String, currency: String, locale: String? = null): OweGroupDto {
        val resp = request(HttpMethod.Post, "/api/v1/owe-no/groups",
            OweCreateGroupBody(name, currency, locale)
        )
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<OweGroupResponse>().group
    }

    suspend fun oweMovements(groupId: String, limit: Int = 50, offset: Int = 0): List<OweMovementDto> {
        // Paged with limit and offset. The defaults ask for the first 50 movements, and the next
        // page uses offset = 50.
        val resp = request(HttpMethod.Get, "/api/v1/owe-no/groups/$groupId/movements?limit=$limit&offset=$offset")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<OweMovementList>().movements
    }

    suspend fun oweBalances(groupId: String): List<OweBalanceDto> {
        val resp = request(HttpMethod.Get, "/api/v1/owe-no/groups/$groupId/balances")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body<OweBalanceList>().balances
    }


    suspend fun oweSettlement(groupId: String): OweSettlementDto {
        val response: HttpResponse = request(
            method = HttpMethod.Get,
            path = "/api/v1/owe-no/groups/$groupId/settlement",
        )
        if (!response.status.isSuccess()) {
            throw errorOf(response)
        }
        // The settlement is decoded directly from the body, with no wrapper object.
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
        return response.body<OweMovementResponse>().movement
    }

    suspend fun oweAcceptInvitation(groupId: String) {
        // Posts with no body at all, so no Content-Type header is set. expectSuccess throws on
        // failure and nothing is decoded.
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
        return response.body<OweMemberResponse>().member
    }

    suspend fun oweRemoveMember(groupId: String, memberId: String, mode: String? = null) {
        // With mode null the query string is empty and the path ends at the member id; with mode =
        // "x" the path ends in "?mode=x".
        val q = if (mode == null) "" else "?mode=$mode"
        val response = request(
            method = HttpMethod.Delete,
            path = "/api/v1/owe-no/groups/$groupId/members/$memberId$q",
        )
        expectSuccess(response)
    }
    suspend fun oweCreateCategory(groupId: String, name: String): OweCategoryDto {
        val r = request(HttpMethod.Post, "/api/v1/owe-no/groups/$groupId/categories",
            body = OweCategoryBody(name = name))
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body<OweCategoryResponse>().category
    }

    suspend fun oweUpdateCategory(groupId: String, categoryId: String,
                                   name: String? = null, archived: Boolean? = null): OweCategoryDto {
        // name and archived are both optional. A null one is left out of the PATCH body, so only
        // the fields given are sent.
        val r = request(HttpMethod.Patch, "/api/v1/owe-no/groups/$groupId/categories/$categoryId",
            body = OweCategoryBody(name = name, archived = archived))
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body<OweCategoryResponse>().category
    }

    suspend fun oweUpdateMovement(groupId: String, movementId: String, body: OweCreateMovementBody) {
        // The update reuses OweCreateMovementBody as the PATCH body and ignores the response body.
        val r = request(HttpMethod.Patch, "/api/v1/owe-no/groups/$groupId/movements/$movementId", body = body)
        expectSuccess(r)
    }

    suspend fun oweDeleteMovement(groupId: String, movementId: String) {
        val r = request(HttpMethod.Delete, "/api/v1/owe-no/groups/$groupId/movements/$movementId")
        expectSuccess(r)
    }

    suspend fun oweLinkMember(groupId: String, memberId: String, userId: String) {
        // The user id travels in the JSON body as OweLinkBody, and the member id in the path.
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


        // ── Unblock member ──
        suspend fun oweUnblockMember(groupId: String, memberId: String) {
            // Unblocking is a DELETE on the same path that oweBlockMember posts to.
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
            if (!response.status.isSuccess()) throw errorOf(response)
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
            return response.body<OweGroupSummaryResponse>().summary
        }

        suspend fun oweMappingOptions(groupId: String): List<OweMappingOptionDto> {
            val response = request(HttpMethod.Get, "/api/v1/owe-no/groups/$groupId/imports/mapping")
            if (!response.status.isSuccess()) throw errorOf(response)
            return response.body<OweMappingOptionList>().options
        }


    // The suspending calls below fetch the owe import preview, the owe import commit, the Android
    // app release info and the invitation preview. They share one pattern: send a request, check
    // the status, then read the body or throw the decoded error.

    /** Dry-run of a CSV import for the group; a failed status throws the decoded [ApiException]. */
    suspend fun oweImportPreview(groupId: String, csv: String): OweImportPreviewDto {
        // The CSV text travels in the JSON body inside OweImportPreviewBody, and the result is
        // decoded straight from the response.
        val response = request(HttpMethod.Post, "/api/v1/owe-no/groups/$groupId/imports/preview",
            OweImportPreviewBody(csv))
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body()
    }

    /** Runs a CSV import into the group. [confirmDuplicates] is only sent when true;
     *  [idempotencyKey], when set, goes out as the `Idempotency-Key` header, otherwise no
     *  extra header is sent. A failed status throws the decoded [ApiException]. */
    suspend fun oweImportCommit(
        groupId: String, csv: String, mapping: Map<String, String>?,
        newMembers: List<OweImportNewMember>?, confirmDuplicates: Boolean,
        idempotencyKey: String? = null,
    ): OweImportResultDto {
        // confirmDuplicates false is mapped to null so that, with explicitNulls off, the field is
        // left out instead of sent as false. A null idempotencyKey gives an empty header map, so
        // no key is sent. Within one call, the key is shared by the first send and the refresh
        // retry in request.
        val response = request(
            HttpMethod.Post,
            "/api/v1/owe-no/groups/$groupId/imports",
            OweImportCommitBody(
                csv = csv,
                mapping = mapping,
                newMembers = newMembers,
                confirmDuplicates = if (confirmDuplicates) true else null,
            ),
            extraHeaders = idempotencyKey?.let { mapOf("Idempotency-Key" to it) } ?: emptyMap(),
        )
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body()
    }

    /** The current Android release info; a failed status throws the decoded [ApiException]. */
    suspend fun androidApp(): AndroidReleaseDto {
        // Sent with the bearer token by default, so it goes through the same refresh handling on a
        // 401.
        val response = request(HttpMethod.Get, "/api/v1/app/android")
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body()
    }

    /** An invitation's preview by its token, requested without the bearer token. A failed
     *  status throws the decoded [ApiException]. */
    suspend fun invitationPreview(token: String): InvitationPreviewDto {
        // authenticated = false means no Authorization header is added. A 401 is returned straight
        // to errorOf, without refresh or session revocation.
        val response = request(HttpMethod.Get, "/api/v1/invitations/$token/preview", authenticated = false)
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body<InvitationPreviewResponse>().invitation
    }

    // Revoking the user's own device, revoking other devices and other sessions,
    // updating the current user's profile, and listing the user's invitations.

    suspend fun revokeOwnDevice(deviceId: String) {
        // sessions=local is fixed in the query string, and only the status is checked.
        val response = request(HttpMethod.Delete, "/api/v1/devices/$deviceId?sessions=local")
        expectSuccess(response)
    }

    suspend fun revokeOtherDevices(keepDeviceId: String): RevokeOthersResponse {
        // Built as a raw JsonObject, so the body is {"keep_device_id": keepDeviceId} without a
        // dedicated DTO.
        val body = buildJsonObject {
            put("keep_device_id", keepDeviceId)
        }
        val response = request(HttpMethod.Post, "/api/v1/me/devices/revoke-others", body = body)
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body()
    }

    suspend fun revokeOtherSessions(keepSessionId: String): RevokeOthersResponse {
        // Here the body is the typed RevokeOtherSessionsRequest, encoded through
        // ContentNegotiation.
        val response = request(
            HttpMethod.Post,
            "/api/v1/me/sessions/revoke-others",
            body = RevokeOtherSessionsRequest(keepSessionId),
        )
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body()
    }

    suspend fun patchMe(patch: PatchMeRequest): UserDto {
        // The PATCH body is encoded with the client's Json settings, so null fields in the patch
        // are left out; the updated user is unwrapped from MeResponse.
        val response = request(HttpMethod.Patch, "/api/v1/me", body = patch)
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body<MeResponse>().user
    }

    suspend fun myInvitations(): MeInvitationsResponse {
        val response = request(HttpMethod.Get, "/api/v1/me/invitations")
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body()
    }

    /** Creates a member invitation for the current member. */
    public suspend fun createMemberInvitation(): CreatedInvitationResponse {
        // The empty buildJsonObject sends "{}" with a JSON content type, as emptyBody() does. The
        // status is checked before decoding, and any failure falls through to the throw.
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
        throw errorOf(response)
    }

    /** Revokes one member invitation and returns no response body. */
    public suspend fun revokeMemberInvitation(id: String) {
        val response: HttpResponse =
            request(HttpMethod.Delete, "/api/v1/me/invitations/$id")
        expectSuccess(response)
    }

    /** Creates a join code for the current member. */
    public suspend fun createJoinCode(): JoinCodeDto {
        // Posted with no body, so no Content-Type is sent.
        val response: HttpResponse =
            request(HttpMethod.Post, "/api/v1/me/join-codes")
        if (response.status.isSuccess()) {
            return response.body<JoinCodeDto>()
        }
        throw errorOf(response)
    }

    /** Exchanges a join code; the request is sent without the bearer token. */
    public suspend fun exchangeJoinCode(code: String): JoinCodeExchangeDto {
        // Positional arguments: the body is null, so no Content-Type is set, and authenticated is
        // false, so there is no bearer token and no refresh on a 401.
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
        reason: String?,
    ): InvitationRequestDto {
        val response: HttpResponse =
            request(
                HttpMethod.Post,
                "/api/v1/me/invitation-requests",
                body = RequestInvitationQuotaBody(amount, reason)
            )
        if (response.status.isSuccess()) {
            // The created request is unwrapped from InvitationRequestResponse.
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


    // CancellationException is rethrown rather than classified, so coroutine cancellation keeps
    // propagating. Any IOException counts as a network error. Other exceptions count only when
    // their class name starts with one of the Ktor socket or network package prefixes. A class
    // without a qualifiedName compares null to true and yields false.
    private fun isNetworkError(ex: Exception): Boolean = when (ex) {
        is CancellationException -> throw ex
        is IOException -> true
        else -> ex::class.qualifiedName?.startsWith("io.ktor.client.network.sockets") == true ||
            ex::class.qualifiedName?.startsWith("io.ktor.network") == true
    }

    // Invitaciones de miembro: rota el link de la invitación.
    suspend fun rotateMemberInvitationLink(id: String): CreatedInvitationResponse {
        val resp = request(
            HttpMethod.Post,
            "/api/v1/me/invitations/$id/link"
        )
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body()
    }

    // Canje del link de la invitación.
    suspend fun redeemInvitation(
        token: String,
        body: RedeemRequest
    ): RedeemResponse {
        // Unlike invitationPreview, redeeming is sent with the bearer token and its refresh
        // handling.
        val resp = request(HttpMethod.Post, "/api/v1/invitations/$token/redeem", body)
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body()
    }

    // Transferencia a otro dispositivo.
    suspend fun createDeviceTransfer(): DeviceTransferCreatedDto {
        val resp = request(HttpMethod.Post, "/api/v1/me/device-transfers")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body()
    }

    // Estado de la transferencia.
    suspend fun deviceTransferStatus(id: String): DeviceTransferStatusDto {
        val resp = request(HttpMethod.Get, "/api/v1/me/device-transfers/$id")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        // The status is unwrapped from DeviceTransferStatusResponse.transfer.
        return resp.body<DeviceTransferStatusResponse>().transfer
    }

    // Canje de la transferencia.
    suspend fun exchangeDeviceTransfer(token: String): DeviceTransferExchangeDto {
        // Sent with the bearer token by default, unlike exchangeJoinCode.
        val resp = request(HttpMethod.Post, "/api/v1/device-transfers/$token/exchange")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body()
    }

    suspend fun adminInvitationRequests(state: String = "pending"): List<AdminInvitationRequestDto> {
        // state defaults to "pending" and goes into the query string unchanged.
        val response = request(HttpMethod.Get, "/api/v1/invitation-requests?state=$state")
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body<AdminInvitationRequestsResponse>().requests
    }

    // Every endpoint passes through here. Each call sends the request at most twice, and refresh
    // runs at most once.
    private suspend fun request(
        method: HttpMethod,
        path: String,
        body: Any? = null,
        authenticated: Boolean = true,
        extraHeaders: Map<String, String> = emptyMap(),
    ): HttpResponse {
        val first = send(method, path, body, authenticated, extraHeaders)
        // The first response is returned as is unless it is a 401 on an authenticated call. A 401
        // from an unauthenticated call goes back to the caller unchanged.
        if (first.status != HttpStatusCode.Unauthorized || !authenticated) return first
        // 401 on an authenticated call means the access token is invalid. Try to recover.
        return when (refresh()) {
            // Refreshed: the retry reads the new token through token(). A second 401 means the
            // refreshed token also fails, so the session is treated as revoked.
            RefreshResult.Refreshed -> {
                val second = send(method, path, body, authenticated, extraHeaders)
                if (second.status == HttpStatusCode.Unauthorized) sessionRevoked() else second
            }
            // No session is held yet: try to restore it before declaring it dead.
            RefreshResult.NoSession -> {
                // sessionRevoked returns Nothing, so when the restore fails the send below is
                // never reached. When it succeeds, the request is sent again, and a further 401
                // also ends the session.
                if (!restoreSession()) sessionRevoked()
                val second = send(method, path, body, authenticated, extraHeaders)
                if (second.status == HttpStatusCode.Unauthorized) sessionRevoked() else second
            }
            // A network failure during refresh does not end the session. It surfaces as a network
            // ApiException with status 0, and sessionEnded and onSessionEnded are left untouched.
            RefreshResult.Network -> throw ApiException.networkFailure(
                java.io.IOException("network while refreshing the session")
            )
        }
    }

    /**
     * The session has ended. Notify the owner **once**, then throw.
     */
    private suspend fun sessionRevoked(): Nothing {
        // compareAndSet lets exactly one caller win between calls to resetSessionState, even when
        // several requests hit a 401 at once. The others skip the callback and just throw.
        if (sessionEnded.compareAndSet(false, true)) {
            // A failure here must not shadow the session-revoked error below.
            try {
                onSessionEnded()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) { }
        }
        // Every path throws the same unauthorized 401 ApiException, whether or not this caller ran
        // the callback.
        throw ApiException("unauthorized", 401, "Session revoked")
    }

    /**
     * Sends a request to [baseUrl] + [path], adding the bearer token when
     * [authenticated], the protection bypass header when configured and any
     * extra [headers]. I/O failures are reported as [ApiException].
     */
    private suspend fun send(
        method: HttpMethod,
        path: String,
        body: Any?,
        authenticated: Boolean,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponse {
        return try {
            // trimEnd avoids a double slash: baseUrl "base/" plus "/api/v1/me" becomes
            // "base/api/v1/me". Since path always starts with '/', a baseUrl with or without a
            // trailing slash gives the same URL.
            http.request(baseUrl.trimEnd('/') + path) {
                this.method = method
                if (authenticated) {
                    // When token() returns null, the request goes out without an Authorization
                    // header, and a resulting 401 enters the refresh path in request.
                    token()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }
                // Added only when bypassToken yields a non-null value.
                bypassToken()?.let { header(BYPASS_HEADER, it) }
                // Extra headers come after the built-in ones. header() appends, so a key repeated
                // here adds a second value rather than replacing the first.
                headers.forEach { (key, value) -> header(key, value) }
                // Only requests with a body get the JSON content type; body-less calls send
                // neither.
                if (body != null) {
                    contentType(ContentType.Application.Json)
                    when (body) {
                        is OutgoingContent -> {
                            setBody(body)
                        }
                        // Typed as JsonObject: as Any, Ktor would guess a Map serializer for it.
                        is JsonObject -> {
                            setBody(body)
                        }
                        else -> {
                            setBody(body)
                        }
                    }
                }
            }
        } catch (error: IOException) {
            // Only IOException is wrapped, as a network ApiException with status 0. Other
            // exceptions from Ktor propagate unchanged.
            throw ApiException.networkFailure(error)
        }
    }

    // Delegates to vercelProtectionBypass with the configured secret; send adds BYPASS_HEADER only
    // when the result is non-null.
    private fun bypassToken(): String? =
        vercelProtectionBypass(baseUrl, protectionBypass)

    internal fun redactPath(encodedPath: String): String {
        var redacted = encodedPath
        // UUIDs (8-4-4-4-12)
        redacted =
            UUID_IN_PATH.replace(redacted, "/:id").let { partial ->
                // Prefixed invite, migration and join tokens
                INVITE_TOKEN_IN_PATH.replace(partial, "/:token")
            }
        // Long base64url-like segments (≥24 chars)
        redacted = LONG_SEGMENT_IN_PATH.replace(redacted, "/:token")
        // The placeholders start with ':', which no pattern's character class accepts, so later
        // steps never rewrite an earlier placeholder.
        return redacted
    }

    // Used by the calls that return Unit: a non-success status throws, and nothing is decoded.
    private suspend fun expectSuccess(response: HttpResponse) {
        if (!response.status.isSuccess()) {
            throw errorOf(response)
        }
    }

    // Combines the status check and the typed decoding in one call.
    private suspend inline fun <reified T> read(response: HttpResponse): T {
        if (!response.status.isSuccess()) {
            throw errorOf(response)
        }
        return response.body()
    }

    // Decoding is tried inside runCatching. A body that is not an ErrorEnvelope, such as HTML, an
    // empty body or another JSON shape, yields null and the generic error below.
    private suspend fun errorOf(response: HttpResponse): ApiException {
        val status = response.status.value
        val envelope = runCatching { response.body<ErrorEnvelope>() }.getOrNull()
        // With an envelope, code and message come from the server, while status is always the HTTP
        // status of the response.
        if (envelope != null) {
            // detailsCode is set only when details.code is a JSON primitive.
            return ApiException(
                code = envelope.error.code,
                status = status,
                message = envelope.error.message,
                detailsCode = (envelope.error.details?.get("code") as? JsonPrimitive)?.content,
            )
        }
        // The body is not an error envelope: fall back to a generic HTTP error.
        return ApiException(
            code = "http_$status",
            status = status,
            message = "HTTP $status",
        )
    }

    // Closes the underlying Ktor HttpClient.
    override fun close() = http.close()

    // Builds a new empty JsonObject on each call. It is serialized as "{}", which makes send set a
    // JSON Content-Type.
    private fun emptyBody(): JsonObject = buildJsonObject {}

    // The regexes are compiled once and shared by every redactPath call.
    private companion object {
        /**
         * This header name is used by send whenever bypassToken returns a value.
         */
        const val BYPASS_HEADER = "x-vercel-protection-bypass"

        /**
         * Matches the 8-4-4-4-12 hex layout after a slash, in either letter case. There is no end
         * anchor, so a longer segment that starts with a UUID has only its first 36 characters
         * replaced.
         */
        private val UUID_IN_PATH =
            Regex(
                "/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
            )

        // Opaque tokens with their invite, migration or join prefixes.
        private val INVITE_TOKEN_IN_PATH =
            Regex("/027_(?:inv|mig|join)_[A-Za-z0-9_-]+")

        /**
         * Needs at least 24 characters from the class, so short segments such as "groups" or a
         * 20-character id are kept. The class excludes '/', so one match never spans two segments.
         */
        private val LONG_SEGMENT_IN_PATH = Regex("/[A-Za-z0-9_-]{24,}")
    }
}
