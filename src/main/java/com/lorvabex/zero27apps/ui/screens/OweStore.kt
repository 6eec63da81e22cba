/*
 * Keeps Compose-observable state for a shared-expense group feature and fills it from ApiClient
 * calls launched on the given scope. Most public actions go through run, which raises loading,
 * clears error, records a mapped message on failure and calls an optional onSuccess only when
 * nothing failed. Opening a group loads its detail, first ledger page, summary, balances,
 * settlement and categories. Changes call the API and then either refetch one list or call open,
 * which starts its own launched reload. loadMoreMovements appends later pages outside run, guarded
 * by its own flag, and two top-level helpers build settlement participants and error text.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import com.lorvabex.zero27apps.data.OweAddMemberBody
import com.lorvabex.zero27apps.data.OweBalanceDto
import com.lorvabex.zero27apps.data.OweCategoryDto
import com.lorvabex.zero27apps.data.OweCreateMovementBody
import com.lorvabex.zero27apps.data.OweGroupDetail
import com.lorvabex.zero27apps.data.OweGroupDto
import com.lorvabex.zero27apps.data.OweGroupSummaryDto
import com.lorvabex.zero27apps.data.OweIdentityDto
import com.lorvabex.zero27apps.data.OweMovementDto
import com.lorvabex.zero27apps.data.OweParticipantBody
import com.lorvabex.zero27apps.data.OweSettlementDto
import com.lorvabex.zero27apps.data.OweTransferDto
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds Owe state and performs API calls.
 *
 * @property api The [ApiClient] used to talk to the backend.
 * @property userId Current user id, if known.
 */
class OweStore(
    private val api: ApiClient,
    val userId: String?,
    private val strings: Strings,
    private val scope: CoroutineScope,
) {
    var groups by mutableStateOf<List<OweGroupDto>>(emptyList())
    var detail by mutableStateOf<OweGroupDetail?>(null)
    var movements by mutableStateOf<List<OweMovementDto>>(emptyList())
    var balances by mutableStateOf<List<OweBalanceDto>>(emptyList())
    var summary by mutableStateOf<OweGroupSummaryDto?>(null)
    var settlement by mutableStateOf<OweSettlementDto?>(null)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var identities by mutableStateOf<List<OweIdentityDto>>(emptyList())
    var categories by mutableStateOf<List<OweCategoryDto>>(emptyList())
    /**
     * True when the last fetched page held exactly PAGE_SIZE rows, so another page may exist.
     */
    var movementsHasMore by mutableStateOf(false)
    /**
     * Blocks overlapping page requests; it is set before the launch and reset when the request
     * ends.
     */
    private var movementsLoadingMore by mutableStateOf(false)

    /**
     * Each call launches its own coroutine, so two concurrent calls share one loading flag and one
     * error slot.
     */
    private fun run(onSuccess: (() -> Unit)? = null, block: suspend () -> Unit) {
        scope.launch {
            loading = true
            error = null
            try {
                block()
            } catch (e: Throwable) {
                // Any thrown error, whatever its type, becomes user-facing text through
                // oweErrorText and stops the rest of the block.
                error = oweErrorText(e, strings)
            }
            loading = false
            // error was cleared at the start, so null here means block finished without throwing.
            if (error == null) onSuccess?.invoke()
        }
    }

    fun loadGroups() = run { groups = api.oweGroups() }

    /** First page of the ledger; sets [movementsHasMore]. */
    private suspend fun firstPage(groupId: String): List<OweMovementDto> {
        // Offset 0 always restarts the ledger; the result replaces movements rather than extending
        // them.
        val page = api.oweMovements(groupId, PAGE_SIZE, 0)
        // Example: 50 rows sets it true, 37 sets it false. A final page of exactly 50 still reads
        // as true until a later request returns fewer.
        movementsHasMore = page.size == PAGE_SIZE
        return page
    }

    /**
     * Calls run in order, so a failure in an early call leaves the fields set before it updated
     * and the later ones unchanged.
     */
    fun open(groupId: String) = run {
        detail = api.oweGroup(groupId)
        movements = firstPage(groupId)
        summary = api.oweSummary(groupId)
        balances = api.oweBalances(groupId)
        // A failed settlement or category fetch is swallowed to null or an empty list and does not
        // set error.
        settlement = runCatching { api.oweSettlement(groupId) }.getOrNull()
        categories = runCatching { api.oweCategories(groupId) }.getOrDefault(emptyList())
    }

    fun refresh() {
        // Does nothing when no group is open.
        val id = detail?.group?.id ?: return
        run {
            detail = api.oweGroup(id)
            movements = firstPage(id)
            summary = api.oweSummary(id)
            balances = api.oweBalances(id)
            // Unlike open, categories are not reloaded here.
            settlement = runCatching { api.oweSettlement(id) }.getOrNull()
        }
    }

    /** Loads the next ledger page, skipping movements already present. */
    fun loadMoreMovements() {
        val id = detail?.group?.id ?: return
        // Skips when a page is already in flight or the last page was short.
        if (movementsLoadingMore || !movementsHasMore) return
        movementsLoadingMore = true
        scope.launch {
            // The offset is the count already held, so rows added or removed on the server can
            // shift pages; the id filter drops rows already held. A page that arrives after its
            // group was closed is dropped.
            runCatching { api.oweMovements(id, PAGE_SIZE, movements.size) }
                .onSuccess { page ->
                    if (detail?.group?.id != id) return@onSuccess
                    // Example: holding 50 rows, a page of 50 whose first 2 ids are already present
                    // appends 48, giving 98.
                    movements = movements + page.filter { new -> movements.none { it.id == new.id } }
                    // Judged on the raw page size, before duplicates are filtered out.
                    movementsHasMore = page.size == PAGE_SIZE
                }
            // Reset on success and failure alike; a failed page leaves error untouched and can be
            // retried.
            movementsLoadingMore = false
        }
    }

    /** Clears the state of the open group. */
    fun close() {
        // identities, categories and groups are kept, so the group list stays usable after
        // closing.
        detail = null
        movements = emptyList()
        summary = null
        balances = emptyList()
        settlement = null
        movementsHasMore = false
    }

    fun createGroup(name: String, currency: String, locale: String) = run {
        api.oweCreateGroup(name, currency, locale)
        // The list is refetched rather than the created group being added locally.
        groups = api.oweGroups()
    }

    fun addExpense(
        groupId: String,
        description: String,
        amountMinor: Long,
        payer: String,
        participants: List<OweParticipantBody>,
        occurredOn: String,
        categoryId: String?,
        onSuccess: () -> Unit,
    ) = run(onSuccess) {
        // Always recorded with kind "expense"; participants carry their own amounts as given by
        // the caller.
        api.oweCreateMovement(groupId, OweCreateMovementBody("expense", description, amountMinor, occurredOn, payer, categoryId, participants))
        open(groupId)
    }

    fun createCategory(groupId: String, name: String) = run {
        api.oweCreateCategory(groupId, name)
        // Create and update both refetch the full category list for the group.
        categories = api.oweCategories(groupId)
    }

    fun updateCategory(groupId: String, categoryId: String, name: String?, archived: Boolean?) = run {
        api.oweUpdateCategory(groupId, categoryId, name, archived)
        categories = api.oweCategories(groupId)
    }

    /** Loads the group's identities; empty on failure. */
    fun loadIdentities(groupId: String) = run {
        // The inner runCatching means a failure here yields an empty list and never sets error.
        identities = runCatching { api.oweIdentities(groupId) }.getOrDefault(emptyList())
    }
    /**
     * After accepting, the group list is refetched and the group is opened.
     */
    fun accept(groupId: String) = run { api.oweAcceptInvitation(groupId); groups = api.oweGroups(); open(groupId) }
    fun decline(groupId: String) = run { api.oweDeclineInvitation(groupId); groups = api.oweGroups() }
    fun invite(groupId: String, name: String, inviteeId: String?) = run {
        api.oweAddMember(groupId, OweAddMemberBody(name, inviteeId))
        open(groupId)
    }

    /** Removes a member; [mode] is optional. */
    fun removeMember(groupId: String, memberId: String, mode: String? = null) =
        run { api.oweRemoveMember(groupId, memberId, mode); open(groupId) }
    /**
     * mode is passed through unchanged, as in removeMember; the group is then reopened to show the
     * change.
     */
    fun blockMember(groupId: String, memberId: String, mode: String? = null) =
        run { api.oweBlockMember(groupId, memberId, mode); open(groupId) }
    fun linkMember(groupId: String, memberId: String, userId: String) = run {
        api.oweLinkMember(groupId, memberId, userId)
        open(groupId)
    }

    fun unblockMember(groupId: String, memberId: String) =
        run { api.oweUnblockMember(groupId, memberId); open(groupId) }
    /** Edits a ledger line. [kind] keeps settlement vs expense. */
    fun updateMovement(
        groupId: String,
        movementId: String,
        description: String,
        amountMinor: Long,
        payer: String,
        participants: List<OweParticipantBody>,
        occurredOn: String,
        categoryId: String?,
        kind: String,
        onSuccess: () -> Unit,
    ) = run(onSuccess) {
        // The same body type as creation is used, with kind supplied by the caller instead of
        // fixed.
        api.oweUpdateMovement(
            groupId,
            movementId,
            OweCreateMovementBody(kind, description, amountMinor, occurredOn, payer, categoryId, participants),
        )
        open(groupId)
    }

    /** Removes a ledger line. */
    fun deleteMovement(groupId: String, movementId: String, onSuccess: () -> Unit) = run(onSuccess) {
        api.oweDeleteMovement(groupId, movementId)
        open(groupId)
    }

    /**
     * Records each of [transfers] one by one as a settlement movement,
     * then reopens the group.
     */
    fun settleAll(
        groupId: String,
        transfers: List<OweTransferDto>,
        description: String,
        occurredOn: String,
        onSuccess: () -> Unit,
    ) = run(onSuccess) {
        // Transfers are posted sequentially; if one fails, earlier ones stay recorded, later ones
        // are skipped and neither open nor onSuccess runs.
        transfers.forEach { t ->
            api.oweCreateMovement(
                groupId,
                OweCreateMovementBody(
                    kind = "settlement",
                    description = description,
                    amountMinor = t.amountMinor,
                    occurredOn = occurredOn,
                    paidBy = t.from,
                    participants = settlementParticipants(t.to, t.amountMinor),
                ),
            )
        }
        open(groupId)
    }

    /** Leaves the group, then closes the detail and refreshes the list. */
    fun leaveGroup(groupId: String) = run {
        api.oweLeaveGroup(groupId)
        // The open group's state is cleared before the list is fetched, so a failed list fetch
        // still leaves no group open.
        close()
        groups = api.oweGroups()
    }

    fun settleUp(
        groupId: String,
        from: String,
        to: String,
        amountMinor: Long,
        description: String,
        occurredOn: String,
        onSuccess: () -> Unit,
    ) = run(onSuccess) {
        // The whole amount goes to the receiver via [settlementParticipants].
        api.oweCreateMovement(groupId, OweCreateMovementBody("settlement", description, amountMinor, occurredOn, from, participants = settlementParticipants(to, amountMinor)))
        // Reopening after the post reloads balances and settlement so they reflect the payment.
        open(groupId)
    }

    /**
     * Shared by firstPage and loadMoreMovements for both the limit and the has-more test.
     */
    private companion object {
        /** Ledger page size; a full page means there may be more. */
        const val PAGE_SIZE = 50
    }
}

/** A settlement's only participant: the receiver [to] takes the whole [amountMinor]. */
internal fun settlementParticipants(to: String, amountMinor: Long): List<OweParticipantBody> =
    listOf(OweParticipantBody(to, amountMinor))

/** The user-facing text for a failed owe-no call: known API codes, network failures, else a generic one. */
internal fun oweErrorText(e: Throwable, strings: Strings): String {
    // Anything that is not an ApiException gets the generic message.
    val apiError = e as? ApiException ?: return strings.actionFailed
    if (apiError.network) return strings.failureNetwork
    // detailsCode takes precedence over code; an unknown code or no code at all falls back to the
    // generic message.
    return when (apiError.detailsCode ?: apiError.code) {
        "member_has_balance" -> strings.errorBalance
        "last_member" -> strings.errorLastMember
        "member_blocked" -> strings.errorBlocked
        "import_duplicates" -> strings.errorDuplicates
        "import_unmapped" -> strings.errorUnmapped
        "import_too_large" -> strings.importTooBig
        else -> strings.actionFailed
    }
}
