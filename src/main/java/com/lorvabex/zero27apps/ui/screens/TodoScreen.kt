package com.lorvabex.zero27apps.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoCandidateDto
import com.lorvabex.zero27apps.data.TodoCategoryDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoRequestDto
import com.lorvabex.zero27apps.data.TodoSeasonDto
import com.lorvabex.zero27apps.data.TodoTaskDetailResponse
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.i18n.Strings
import com.lorvabex.zero27apps.ui.theme.LocalPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Entry point of the Todo module. [startAction] = "todo_new_task" opens the task form. */
@Composable
fun TodoScreen(
    api: ApiClient,
    userId: String?,
    isAdmin: Boolean,
    onBack: () -> Unit,
    startAction: String? = null,
    onStartConsumed: () -> Unit = {},
    initialGroupId: String? = null,
    onInitialGroupConsumed: () -> Unit = {},
) {
    val palette = LocalPalette.current
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()

    // The pane is kept as a MutableState object, not only as a delegated var, so helpers such as
    // openGroup and openPower can switch it from their coroutines; the `by` delegate gives this
    // composable plain read and write access to the same value.
    val paneState = remember { mutableStateOf(TodoPane.GROUPS) }
    var pane by paneState

    // Groups
    val groupsState = remember { mutableStateOf<List<TodoGroupDto>>(emptyList()) }
    // Every list and selection below follows the same pairing: a remembered holder that helpers
    // write into, and a delegated var this composable reads, so a write from either side
    // recomposes the screen.
    var groups by groupsState
    val openState = remember { mutableStateOf<TodoGroupDto?>(null) }
    // The currently open group; the group, power and settings views, the owner checks and
    // refreshGroup's default target all read it.
    var open by openState
    val tasksState = remember { mutableStateOf<List<TodoTaskDto>>(emptyList()) }
    var tasks by tasksState
    val membersState = remember { mutableStateOf<List<TodoMemberDto>>(emptyList()) }
    var members by membersState
    val candidatesState = remember { mutableStateOf<List<TodoCandidateDto>>(emptyList()) }
    // Candidates and candidatesDenied work together: loadCandidates fetches only while the list is
    // empty and the denied flag is false, and a 403 reply sets the flag, which also turns off
    // isAdmin's add option in the settings dialog.
    var candidates by candidatesState
    val candidatesDeniedState = remember { mutableStateOf(false) }
    var candidatesDenied by candidatesDeniedState
    val categoriesState = remember { mutableStateOf<List<TodoCategoryDto>>(emptyList()) }
    var categories by categoriesState

    // Power
    val boardState = remember { mutableStateOf<TodoBoardDto?>(null) }
    var board by boardState
    val seasonsState = remember { mutableStateOf<List<TodoSeasonDto>>(emptyList()) }
    var seasons by seasonsState
    val openSeasonState = remember { mutableStateOf<TodoSeasonDto?>(null) }
    var openSeason by openSeasonState

    // Requests
    val requestsState = remember { mutableStateOf<List<TodoRequestDto>>(emptyList()) }
    var requests by requestsState
    val requestTabState = remember { mutableStateOf("incoming") }
    // Starts on "incoming"; openRequests writes the chosen direction here before loading, so the
    // requests pane's tab and its list stay in step.
    var requestTab by requestTabState

    // Sheets / forms
    val detailState = remember { mutableStateOf<TodoTaskDetailResponse?>(null) }
    var detail by detailState
    val taskFormState = remember { mutableStateOf<TodoTaskFormTarget?>(null) }
    var taskForm by taskFormState
    val groupFormCreateState = remember { mutableStateOf(false) }
    var groupFormCreate by groupFormCreateState
    val groupFormEditState = remember { mutableStateOf<TodoGroupDto?>(null) }
    var groupFormEdit by groupFormEditState
    val showGroupSettingsState = remember { mutableStateOf(false) }
    var showGroupSettings by showGroupSettingsState
    val onlyDoneState = remember { mutableStateOf(false) }
    // Toggled by the group pane's filter; openGroup puts it back to false each time a group opens.
    var onlyDone by onlyDoneState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    // Set true while loadGroups or openGroup run and reset in their finally blocks, so it clears
    // even when a request fails.
    var busy by busyState

    // Shorthands that bind the top-level helpers to this screen's state.
    fun refreshGroup() = refreshGroup(scope, openState, api, tasksState, membersState, boardState, groupsState, strings, errorState)
    // These one-argument local versions bind the screen's holders, so the panes get callbacks that
    // need only a group, task id or request direction.
    fun openGroup(g: TodoGroupDto) = openGroup(scope, openState, paneState, onlyDoneState, api, busyState, tasksState, membersState, boardState, strings, errorState, g)
    fun openTask(id: String) = openTask(scope, api, detailState, strings, errorState, id)
    fun openPower() = openPower(scope, openState, paneState, api, boardState, seasonsState, strings, errorState)
    fun openRequests(direction: String) = openRequests(scope, requestTabState, paneState, api, requestsState, strings, errorState, direction)
    fun loadCandidates() = loadCandidates(scope, candidatesState, candidatesDeniedState, api, strings, errorState)

    // Initial load
    LaunchedEffect(api) { loadGroups(scope, api, busyState, groupsState, categoriesState, strings, errorState) }
    // Open the group passed in by the caller, if it is in the list once the groups have loaded.
    LaunchedEffect(initialGroupId) {
        // A null id means there is nothing to open, and the consumed callback is not called.
        val gid = initialGroupId ?: return@LaunchedEffect
        // Suspends until the group list holds at least one entry; while it stays empty the effect
        // keeps waiting and onInitialGroupConsumed is not called.
        snapshotFlow { groups }.first { it.isNotEmpty() }
        // An id that is not in the loaded list opens nothing, but the request is still reported as
        // consumed on the next line.
        groups.firstOrNull { it.id == gid }?.let { openGroup(it) }
        // Telling the caller lets it clear initialGroupId, so the same group is not opened again
        // when the effect runs with a new key.
        onInitialGroupConsumed()
    }
    LaunchedEffect(startAction) {
        when (startAction) {
            "todo_new_task" -> { taskForm = TodoTaskFormTarget(open); onStartConsumed() }
        }
    }

    val hasDetail = detail != null
    // Counts the task form, both group forms and the settings dialog; the detail sheet is checked
    // separately through hasDetail.
    val overlayOpen = taskForm != null || groupFormCreate || groupFormEdit != null || showGroupSettings
    // Enabled only when there is something to go back from. On the group list with nothing open,
    // system back is not caught here and goes to the enclosing handler.
    BackHandler(enabled = pane != TodoPane.GROUPS || hasDetail || overlayOpen) {
        // Close open sheets and dialogs first, otherwise step back one pane.
        if (hasDetail || taskForm != null || groupFormCreate || groupFormEdit != null || showGroupSettings) {
            // Every sheet and dialog closes together, not only the top one. For example, back from
            // the detail sheet while the settings dialog is open closes both.
            detail = null
            taskForm = null
            groupFormCreate = false
            groupFormEdit = null
            showGroupSettings = false
        } else {
            // Steps SEASON to POWER and POWER to GROUP; GROUP and REQUESTS both go to GROUPS, even
            // when the requests pane was reached from a group.
            pane = when (pane) {
                TodoPane.SEASON -> TodoPane.POWER
                TodoPane.POWER -> TodoPane.GROUP
                else -> TodoPane.GROUPS
            }
        }
    }

    // The Box stacks the pane column underneath the dialogs and sheets declared after it.
    Box(
        modifier = Modifier.fillMaxSize().background(palette.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The group and power titles use the open group's name, and the season title adds the
            // archived season's number; a missing group or season leaves that part empty.
            val title = when (pane) {
                TodoPane.GROUPS -> "NotNow"
                TodoPane.GROUP -> open?.name ?: "NotNow"
                TodoPane.REQUESTS -> strings.todoRequests
                TodoPane.POWER -> strings.todoPower + " · " + (open?.name ?: "")
                TodoPane.SEASON -> strings.todoResults + " · " + (openSeason?.number?.toString() ?: "")
            }
            // The arguments are title, back action, an optional labelled button (the requests
            // shortcut, shown only on the group pane) and an optional gear, shown only for an open
            // group whose personal flag is false; the gear also starts loading candidates.
            TodoHeader(
                title,
                {
                    // The header arrow leaves the module only from the group list; elsewhere it
                    // steps back like the system back handler, but it does not close open sheets.
                    if (pane == TodoPane.GROUPS) {
                        onBack()
                    } else {
                        pane = when (pane) {
                            TodoPane.SEASON -> TodoPane.POWER
                            TodoPane.POWER -> TodoPane.GROUP
                            else -> TodoPane.GROUPS
                        }
                    }
                },
                if (pane == TodoPane.GROUP) strings.todoRequests to {
                    openRequests("incoming")
                } else null,
                if (pane == TodoPane.GROUP && open != null && open?.personal == false) {
                    { showGroupSettings = true; loadCandidates() }
                } else null,
            )

            // Exactly one pane is drawn, chosen by the current pane value.
            when (pane) {
                // The arguments are the group list, the busy flag, open a group, open incoming
                // requests, and show the create-group dialog.
                TodoPane.GROUPS -> TodoModulePane(
                    groups,
                    busy,
                    ::openGroup,
                    { openRequests("incoming") },
                    { groupFormCreate = true },
                )
                // Claim, release, complete and request are each launched with the full set of
                // group holders, so the called functions can update or reload the tasks, members,
                // board and group list.
                TodoPane.GROUP -> TodoGroupPane(
                    open,
                    tasks,
                    onlyDone,
                    userId,
                    { onlyDone = !onlyDone },
                    { taskForm = TodoTaskFormTarget(open) },
                    ::openPower,
                    ::openTask,
                    { task -> scope.launch { todoClaimTask(api, task, scope, openState, tasksState, membersState, boardState, groupsState, strings, errorState) } },
                    { task -> scope.launch { todoReleaseTask(api, task, scope, openState, tasksState, membersState, boardState, groupsState, strings, errorState) } },
                    // A failure leaves the list as it was and shows the error.
                    { task -> scope.launch { todoCompleteTask(api, task, scope, openState, tasksState, membersState, boardState, groupsState, strings, errorState) } },
                    { task -> scope.launch { todoRequestTask(api, task, scope, openState, tasksState, membersState, boardState, groupsState, strings, errorState) } },
                )
                // Switching tabs reloads through openRequests; accept also gets the tab and list
                // holders, and deny reloads the requests for the current tab.
                TodoPane.REQUESTS -> TodoRequestsPane(
                    requests,
                    requestTab,
                    ::openRequests,
                    { req ->
                        scope.launch {
                            // Accepting gets the group holders as well as the request holders, so
                            // the open group's data can be reloaded along with the request list.
                            todoAcceptRequestTask(api, req, requestTabState, requestsState, scope, openState, tasksState, membersState, boardState, groupsState, strings, errorState)
                        }
                    },
                    { req -> scope.launch { denyTodoRequestAndReload(api, req, requestTabState, requestsState, strings, errorState) } },
                )
                // The owner flag needs a non-null ownerId equal to userId, so a group with no
                // owner is never treated as owned, even when userId is null too.
                TodoPane.POWER -> TodoPowerPane(
                    open,
                    board,
                    seasons,
                    open?.ownerId != null && open?.ownerId == userId,
                    {
                        // Closing a season and opening an archived one need the open group; with
                        // no group open, both callbacks do nothing.
                        open?.let { g ->
                            scope.launch { closeTodoSeasonAndReload(api, g, boardState, seasonsState, groupsState, strings, errorState) }
                        }
                    },
                    { number ->
                        open?.let { g ->
                            scope.launch { loadArchivedTodoSeason(api, g, number, openSeasonState, paneState, strings, errorState) }
                        }
                    },
                )
                // Shows the archived season that loadArchivedTodoSeason stored; openSeason is null
                // until one loads.
                TodoPane.SEASON -> TodoSeasonPane(openSeason)
            }
        }

        // ----- Dialogs / sheets -----
        taskForm?.let { form ->
            TodoTaskFormDialog(
                groups,
                categories,
                form,
                if (form.group?.id == open?.id) members else emptyList(),
                userId,
                { taskForm = null },
                { gid, body ->
                    scope.launch {
                        // The form's members are passed only when the form targets the open group,
                        // because the members holder only ever holds the open group's members.
                        // createTask also gets the pane, filter and busy holders alongside the
                        // form and group holders.
                        createTask(api, gid, body, taskFormState, groupsState, openState, scope, tasksState, membersState, boardState, strings, errorState, paneState, onlyDoneState, busyState)
                    }
                },
            )
        }
        // Shown while the create flag is true; its dismiss action only clears the flag.
        if (groupFormCreate) {
            TodoGroupFormDialog(
                onDismiss = { groupFormCreate = false },
                onSave = { name, power, period ->
                    scope.launch {
                        // Gets the create flag along with the pane, filter, busy and group-data
                        // holders, in addition to the new group's name, power setting and period.
                        createTodoGroupAndReload(api, name, power, period, groupFormCreateState, groupsState, scope, openState, paneState, onlyDoneState, busyState, tasksState, membersState, boardState, strings, errorState)
                    }
                },
            )
        }
        // The settings dialog's edit action sets this to the open group, and saving passes that
        // same group to updateTodoGroup.
        groupFormEdit?.let { g ->
            TodoGroupFormDialog(
                g,
                { groupFormEdit = null },
                { n, power, period ->
                    scope.launch { updateTodoGroup(api, g, n, power, period, groupFormEditState, openState, groupsState, strings, errorState) }
                },
            )
        }
        // The gear only appears for a non-personal open group; this check also keeps the dialog
        // hidden if the group is cleared while the flag is still set.
        if (showGroupSettings && open != null) {
            // open is a delegated property, so Kotlin cannot smart-cast it; the null check on the
            // line above is what `!!` depends on.
            val g = open!!
            // Adding members is offered only to admins who have not received a 403 for candidates,
            // and owner rights use the same non-null ownerId check as the power pane.
            TodoGroupSettingsDialog(
                g,
                members,
                candidates,
                candidatesDenied,
                isAdmin && !candidatesDenied,
                open?.ownerId != null && open?.ownerId == userId,
                { showGroupSettings = false },
                ::loadCandidates,
                { uid -> scope.launch { addTodoMember(api, uid, openState, membersState, strings, errorState) } },
                { uid -> scope.launch { removeTodoMember(api, uid, openState, membersState, scope, tasksState, boardState, groupsState, strings, errorState) } },
                { groupFormEdit = open },
                // Deleting clears every piece of state tied to the group, so no pane or sheet
                // points at it afterwards.
                { scope.launch { deleteTodoGroupAndReload(api, openState, showGroupSettingsState, detailState, paneState, groupsState, strings, errorState) } },
            )
        }
        // The sheet shows whenever detail holds a response; openTask sets it and back or dismiss
        // clears it.
        detail?.let { d ->
            val task = d.task
            // The current user may act on unassigned tasks or tasks assigned to them.
            val canAct = task != null && (task.assigneeId == null || task.assigneeId == userId)
            // Dismissing also calls refreshGroup, so changes made in the sheet appear in the group
            // pane. The power flag is false when no group is open.
            TodoTaskDetailSheet(
                d,
                userId,
                canAct,
                categories,
                open?.powerEnabled == true,
                { detail = null; refreshGroup() },
                { body ->
                    scope.launch { updateTaskAndRefresh(api, d, body, scope, detailState, strings, errorState, openState, tasksState, membersState, boardState, groupsState) }
                },
                { scope.launch { claimAndRefresh(api, d, scope, detailState, strings, errorState, openState, tasksState, membersState, boardState, groupsState) } },
                { scope.launch { releaseAndRefresh(api, d, scope, detailState, strings, errorState, openState, tasksState, membersState, boardState, groupsState) } },
                { scope.launch { completeAndRefresh(api, d, scope, detailState, strings, errorState, openState, tasksState, membersState, boardState, groupsState) } },
                { scope.launch { reopenTask(api, d, scope, detailState, strings, errorState, openState, tasksState, membersState, boardState, groupsState) } },
                { scope.launch { requestTask(api, d, scope, openState, tasksState, membersState, boardState, groupsState, strings, errorState) } },
                { scope.launch { deleteTask(api, d, detailState, scope, openState, tasksState, membersState, boardState, groupsState, strings, errorState) } },
            )
        }
        // There is only one error slot, so a newer failure replaces the message being shown; the
        // dismiss action and the close button both clear it.
        error?.let { msg ->
            AlertDialog(
                onDismissRequest = { error = null },
                confirmButton = { TextButton(onClick = { error = null }) { Text(strings.close) } },
                text = { Text(msg) },
            )
        }
    }
}

// Reloads a group's tasks, members, board and the group list in the background
// and reports any failure.
internal fun refreshGroup(
    scope: CoroutineScope,
    openGroupState: MutableState<TodoGroupDto?>,
    client: ApiClient,
    tasksState: MutableState<List<TodoTaskDto>>,
    membersState: MutableState<List<TodoMemberDto>>,
    boardState: MutableState<TodoBoardDto?>,
    groupsState: MutableState<List<TodoGroupDto>>,
    strings: Strings,
    errorState: MutableState<String?>,
    dto: TodoGroupDto? = openGroupState.value,
) {
    // With no group given or open, nothing is launched and no state changes.
    val target = dto ?: return
    // Each call starts its own coroutine, and overlapping refreshes write to the same holders in
    // whatever order they finish.
    scope.launch {
        try {
            // If loading tasks throws, the catch block reports it and members, board and the group
            // list stay as they were.
            setTasks(tasksState, client.todoTasks(target.id))
            // Keep the current members if the request fails.
            val collaborators = runCatching { client.todoMembers(target.id) }
            // readMembers returns the holder's current value, so a failed members request writes
            // back the members already shown.
            setMembers(membersState, collaborators.getOrElse { readMembers(membersState) })
            // The board is only fetched for groups with power enabled; a failed request clears it.
            val board = if (target.powerEnabled) runCatching { client.todoBoard(target.id) }.getOrNull() else null
            setBoard(boardState, board)

            // A failed group-list request ends the refresh without an error and leaves both the
            // list and the open group unchanged.
            val groups = runCatching { client.todoGroups() }.getOrNull() ?: return@launch
            setGroups(groupsState, groups)
            // Reopen the freshly fetched summary of the group, or keep the one we refreshed by.
            setOpenGroup(openGroupState, groups.firstOrNull { it.id == target.id } ?: target)
        } catch (e: Throwable) {
            // Only the task request reaches this handler; the other requests are wrapped in
            // runCatching.
            fail(strings, errorState, e)
        }
    }
}

/**
 * Needs an open group. The pane switches to POWER before anything loads, so the board and seasons
 * from an earlier visit show until the new data arrives.
 */
internal fun openPower(
    scope: kotlinx.coroutines.CoroutineScope,
    group: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    pane: androidx.compose.runtime.MutableState<TodoPane>,
    client: ApiClient,
    board: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    seasons: androidx.compose.runtime.MutableState<List<TodoSeasonDto>>,
    strings: Strings,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    // With no open group the function returns before the pane changes, so the screen stays where
    // it was.
    val dto = readSelectedGroup(group) ?: return
    setPane(pane, TodoPane.POWER)
    scope.launch {
        try {
            // A failed board request goes to the catch block, and in that case the seasons are not
            // fetched.
            setBoard(board, client.todoBoard(dto.id))
            // A failed season load falls back to an empty list instead of an error
            setSeasons(seasons, runCatching { client.todoSeasons(dto.id) }.getOrDefault(emptyList()))
        } catch (e: Throwable) {
            fail(strings, error, e)
        }
    }
}

/**
 * Fetches candidates at most once per screen: after a non-empty result or a 403, later calls do
 * nothing. An empty result leaves the list empty, so the next call fetches again.
 */
internal fun loadCandidates(
    scope: kotlinx.coroutines.CoroutineScope,
    candidates: androidx.compose.runtime.MutableState<List<TodoCandidateDto>>,
    candidatesDenied: androidx.compose.runtime.MutableState<Boolean>,
    client: ApiClient,
    strings: Strings,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    // The check happens before launching, so two quick calls can both start a fetch before either
    // result arrives.
    if (readCandidates(candidates).isEmpty() && !isCandidatesDenied(candidatesDenied)) {
        scope.launch {
            try {
                setCandidates(candidates, client.todoCandidates())
            } catch (e: Throwable) {
                // A 403 reply is recorded as denied instead of shown as an error, which hides
                // admin adding in the settings dialog; any other failure goes to fail.
                if (e is ApiException && e.status == 403) setCandidatesDenied(candidatesDenied, true) else fail(strings, error, e)
            }
        }
    }
}

/**
 * Draws one row: a back chevron, the title, then the optional text button and the optional gear,
 * each shown only when its argument is non-null.
 */
@Composable
private fun TodoHeader(
    title: String,
    onBack: () -> Unit,
    trailing: Pair<String, () -> Unit>?,
    onSettings: (() -> Unit)?,
) {
    val palette = LocalPalette.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("‹", color = palette.mutedForeground, fontSize = 26.sp, modifier = Modifier.clickable(onClick = onBack))
        // weight(1f) lets the title take the free width, which pushes the button and gear to the
        // end of the row.
        Text(title, color = palette.foreground, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 10.dp).weight(1f))
        // The Pair is split into the button's label and its click action.
        trailing?.let { (label, action) ->
            TextButton(onClick = action) {
                Text(label, color = palette.accent, fontSize = 12.sp)
            }
        }
        onSettings?.let {
            TextButton(onClick = it) {
                Text("⚙", color = palette.mutedForeground, fontSize = 15.sp)
            }
        }
    }
}

/**
 * The read and write functions from here on only get or set the holder's value; a write made from
 * a launched coroutine is what makes the screen recompose with the new data.
 */
private fun readPane(state: MutableState<TodoPane>): TodoPane = state.value

internal fun readGroups(state: MutableState<List<TodoGroupDto>>): List<TodoGroupDto> = state.value

internal fun readSelectedGroup(
    state: MutableState<TodoGroupDto?>,
): TodoGroupDto? = state.value

private fun readTasks(state: MutableState<List<TodoTaskDto>>): List<TodoTaskDto> = state.value

internal fun readMembers(state: MutableState<List<TodoMemberDto>>): List<TodoMemberDto> = state.value

internal fun readCandidates(state: MutableState<List<TodoCandidateDto>>): List<TodoCandidateDto> = state.value

private fun readBusyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusyFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCategories(state: MutableState<List<TodoCategoryDto>>): List<TodoCategoryDto> = state.value

private fun readBoard(state: MutableState<TodoBoardDto?>): TodoBoardDto? = state.value

private fun readSeasons(state: MutableState<List<TodoSeasonDto>>): List<TodoSeasonDto> = state.value

private fun readSeason(state: MutableState<TodoSeasonDto?>): TodoSeasonDto? = state.value

private fun readRequests(state: MutableState<List<TodoRequestDto>>): List<TodoRequestDto> = state.value

internal fun readText(state: MutableState<String>): String = state.value

private fun readTaskDetail(
    state: MutableState<TodoTaskDetailResponse?>,
): TodoTaskDetailResponse? = state.value

private fun readTaskFormTarget(
    state: MutableState<TodoTaskFormTarget?>,
): TodoTaskFormTarget? = state.value

private fun readFormFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Used for the group-form flags, which are plain Boolean holders like the other dialog flags.
 */
internal fun writeFormFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedGroupOrNull(state: MutableState<TodoGroupDto?>): TodoGroupDto? = state.value

private fun readDialogFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDialogFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOnlyDone(state: MutableState<Boolean>): Boolean = state.value

private fun writeOnlyDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Each setter replaces the whole value; lists are swapped as a whole, never edited in place.
 */
internal fun setPane(state: MutableState<TodoPane>, value: TodoPane) { state.value = value }
internal fun setGroups(state: MutableState<List<TodoGroupDto>>, value: List<TodoGroupDto>) { state.value = value }
internal fun setOpenGroup(state: MutableState<TodoGroupDto?>, value: TodoGroupDto?) { state.value = value }
internal fun setTasks(state: MutableState<List<TodoTaskDto>>, value: List<TodoTaskDto>) { state.value = value }
internal fun setMembers(state: MutableState<List<TodoMemberDto>>, value: List<TodoMemberDto>) { state.value = value }
internal fun setCandidates(state: MutableState<List<TodoCandidateDto>>, value: List<TodoCandidateDto>) { state.value = value }
internal fun setCandidatesDenied(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * loadCandidates reads this together with readCandidates to decide whether a fetch is needed.
 */
internal fun isCandidatesDenied(state: MutableState<Boolean>): Boolean = state.value
internal fun setCategories(state: MutableState<List<TodoCategoryDto>>, value: List<TodoCategoryDto>) { state.value = value }
internal fun setBoard(state: MutableState<TodoBoardDto?>, value: TodoBoardDto?) { state.value = value }
internal fun setSeasons(state: MutableState<List<TodoSeasonDto>>, value: List<TodoSeasonDto>) { state.value = value }
internal fun setRequests(state: MutableState<List<TodoRequestDto>>, value: List<TodoRequestDto>) { state.value = value }
internal fun setDirection(state: MutableState<String>, value: String) { state.value = value }
internal fun setDetail(state: MutableState<TodoTaskDetailResponse?>, value: TodoTaskDetailResponse?) { state.value = value }
internal fun setError(state: MutableState<String?>, value: String?) { state.value = value }

// API errors show their own message (or code); anything else shows a generic retry text.
internal fun fail(strings: Strings, state: MutableState<String?>, error: Throwable) {
    // The generic retry text is used for every exception that is not an ApiException, including
    // network failures.
    val message = when (error) {
        is ApiException -> error.message ?: error.code
        else -> strings.tryAgain
    }
    // Any message already waiting in the holder is overwritten.
    setError(state, message)
}

internal fun loadGroups(
    scope: CoroutineScope,
    client: ApiClient,
    busy: MutableState<Boolean>,
    groups: MutableState<List<TodoGroupDto>>,
    categories: MutableState<List<TodoCategoryDto>>,
    strings: Strings,
    error: MutableState<String?>,
) {
    scope.launch {
        setBusy(busy, true)
        try {
            // If the group request throws, categories are not requested and keep their old value,
            // and the error is reported.
            setGroups(groups, client.todoGroups())
            // A failing category request falls back to an empty list instead of an error.
            setCategories(categories, runCatching { client.todoCategories() }.getOrDefault(emptyList()))
        } catch (e: Throwable) {
            fail(strings, error, e)
        } finally {
            // Runs on success, failure and cancellation, so busy never stays set after the
            // coroutine ends.
            setBusy(busy, false)
        }
    }
}

// Shows the group pane and loads its tasks, members and, for power-enabled groups, the board.
// Members and board fall back to empty/null on failure; a task failure is reported.
internal fun openGroup(
    scope: CoroutineScope,
    group: MutableState<TodoGroupDto?>,
    pane: MutableState<TodoPane>,
    onlyDone: MutableState<Boolean>,
    client: ApiClient,
    busy: MutableState<Boolean>,
    tasks: MutableState<List<TodoTaskDto>>,
    members: MutableState<List<TodoMemberDto>>,
    board: MutableState<TodoBoardDto?>,
    strings: Strings,
    error: MutableState<String?>,
    dto: TodoGroupDto,
) {
    // The pane switches and the filter goes back to pending tasks before loading starts.
    setOpenGroup(group, dto); setPane(pane, TodoPane.GROUP); writeOnlyDone(onlyDone, false)
    // The coroutine runs after the pane has already changed, so the new group's pane briefly shows
    // tasks left from the group opened before.
    scope.launch {
        setBusy(busy, true)
        try {
            // If this request throws, members and board are not touched and keep whatever they
            // held before.
            setTasks(tasks, client.todoTasks(dto.id))
            setMembers(members, runCatching { client.todoMembers(dto.id) }.getOrDefault(emptyList()))
            // Groups without power get a null board, so an earlier group's board is not carried
            // over.
            val b = if (dto.powerEnabled) runCatching { client.todoBoard(dto.id) }.getOrNull() else null
            setBoard(board, b)
        } catch (e: Throwable) { fail(strings, error, e) } finally { setBusy(busy, false) }
    }
}

// Loads the detail of one task.
internal fun openTask(
    scope: CoroutineScope,
    client: ApiClient,
    detail: MutableState<TodoTaskDetailResponse?>,
    strings: Strings,
    error: MutableState<String?>,
    id: String,
) {
    // detail is set only when the request succeeds; on failure the sheet stays closed and the
    // error dialog shows.
    scope.launch { try { setDetail(detail, client.todoTask(id)) } catch (e: Throwable) { fail(strings, error, e) } }
}

// Shows the requests pane and loads the requests for the given direction.
internal fun openRequests(
    scope: CoroutineScope,
    directionState: MutableState<String>,
    pane: MutableState<TodoPane>,
    client: ApiClient,
    requests: MutableState<List<TodoRequestDto>>,
    strings: Strings,
    error: MutableState<String?>,
    direction: String,
) {
    // The tab and pane change right away, while the list keeps its previous contents until the
    // request returns.
    setDirection(directionState, direction); setPane(pane, TodoPane.REQUESTS)
    // A failed request leaves the previous list in place and shows the error; a success replaces
    // the list for the new direction.
    scope.launch { try { setRequests(requests, client.todoRequests(direction)) } catch (e: Throwable) { fail(strings, error, e) } }
}
