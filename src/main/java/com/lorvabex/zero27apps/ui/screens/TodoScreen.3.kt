package com.lorvabex.zero27apps.ui.screens

import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoCandidateDto
import com.lorvabex.zero27apps.data.TodoCreateTaskBody
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoRequestDto
import com.lorvabex.zero27apps.data.TodoSeasonDto
import com.lorvabex.zero27apps.data.TodoTaskDetailResponse
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.launch

private fun openPower(
    scope: kotlinx.coroutines.CoroutineScope,
    group: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    pane: androidx.compose.runtime.MutableState<TodoPane>,
    client: ApiClient,
    board: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    seasons: androidx.compose.runtime.MutableState<List<TodoSeasonDto>>,
    strings: Strings,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    // With no selected group, nothing is loaded and the pane is left unchanged.
    val dto = selectedGroup(group) ?: return
    // The pane switches at once, while board and seasons are set only after the requests return.
    setPane(pane, TodoPane.POWER)
    scope.launch {
        try {
            // If the board request throws, the seasons request is skipped and the failure is
            // reported through fail.
            setBoard(board, client.todoBoard(dto.id))
            // A failed season load falls back to an empty list instead of an error
            setSeasons(seasons, runCatching { client.todoSeasons(dto.id) }.getOrDefault(emptyList()))
        } catch (e: Throwable) {
            fail(strings, error, e)
        }
    }
}

private fun loadCandidates(
    scope: kotlinx.coroutines.CoroutineScope,
    candidates: androidx.compose.runtime.MutableState<List<TodoCandidateDto>>,
    candidatesDenied: androidx.compose.runtime.MutableState<Boolean>,
    client: ApiClient,
    strings: Strings,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    // An empty list also means "not loaded yet", so an empty server reply leaves this check open
    // and the next call fetches again. Once the denied flag is set, no further request is made.
    if (loadedCandidates(candidates).isEmpty() && !isCandidatesDenied(candidatesDenied)) {
        scope.launch {
            try {
                setCandidates(candidates, client.todoCandidates())
            } catch (e: Throwable) {
                // A 403 is recorded as denied instead of being shown as an error, which also stops
                // later calls from retrying. Any other failure goes to the error state.
                if (e is ApiException && e.status == 403) setCandidatesDenied(candidatesDenied, true) else fail(strings, error, e)
            }
        }
    }
}

private fun onBack(
    hasTaskDetail: Boolean,
    formTargetState: androidx.compose.runtime.MutableState<TodoTaskFormTarget?>,
    seasonSheetState: androidx.compose.runtime.MutableState<Boolean>,
    pendingGroupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    powerSheetState: androidx.compose.runtime.MutableState<Boolean>,
    taskDetailState: androidx.compose.runtime.MutableState<TodoTaskDetailResponse?>,
    paneState: androidx.compose.runtime.MutableState<TodoPane>,
) {
    // Closes the innermost open layer first, in this order: task form, season sheet, pending
    // group, power sheet, task detail, then the pane. Each back press undoes only one step. On the
    // GROUPS pane with nothing open, this does nothing; leaving the screen is left to backOrExit.
    when {
        formTarget(formTargetState) != null -> setFormTarget(formTargetState, null)
        isSeasonSheetShown(seasonSheetState) -> setSeasonSheetShown(seasonSheetState, false)
        pendingGroup(pendingGroupState) != null -> setPendingGroup(pendingGroupState, null)
        isPowerSheetShown(powerSheetState) -> setPowerSheetShown(powerSheetState, false)
        hasTaskDetail -> setTaskDetail(taskDetailState, null)
        currentPane(paneState) == TodoPane.SEASON -> setPane(paneState, TodoPane.POWER)
        currentPane(paneState) != TodoPane.GROUPS -> setPane(paneState, TodoPane.GROUPS)
    }
}

private fun backOrExit(
    onExit: () -> Unit,
    paneState: androidx.compose.runtime.MutableState<TodoPane>,
) = when {
    // Handles pane levels only. SEASON steps back to POWER, any other pane except GROUPS returns
    // to GROUPS, and only GROUPS calls onExit.
    currentPane(paneState) == TodoPane.SEASON -> setPane(paneState, TodoPane.POWER)
    currentPane(paneState) != TodoPane.GROUPS -> setPane(paneState, TodoPane.GROUPS)
    else -> onExit()
}

// ─── task & group helpers ─────────────────────────────────────────────────────
private fun onTaskDone(
    scope: kotlinx.coroutines.CoroutineScope,
    client: ApiClient,
    groupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    boardState: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    seasonsState: androidx.compose.runtime.MutableState<List<TodoSeasonDto>>,
    candidatesState: androidx.compose.runtime.MutableState<List<TodoCandidateDto>>,
    candidatesDeniedState: androidx.compose.runtime.MutableState<Boolean>,
    strings: Strings,
    errorState: androidx.compose.runtime.MutableState<String?>,
) = { task: TodoTaskDto ->
    scope.launch {
        completeTask(client, task, scope, groupState, boardState, seasonsState, candidatesState, candidatesDeniedState, strings, errorState)
    }
    Unit
}

private fun onTaskEdit(
    scope: kotlinx.coroutines.CoroutineScope,
    client: ApiClient,
    groupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    boardState: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    seasonsState: androidx.compose.runtime.MutableState<List<TodoSeasonDto>>,
    candidatesState: androidx.compose.runtime.MutableState<List<TodoCandidateDto>>,
    candidatesDeniedState: androidx.compose.runtime.MutableState<Boolean>,
    strings: Strings,
    errorState: androidx.compose.runtime.MutableState<String?>,
) = { task: TodoTaskDto ->
    scope.launch {
        // Same shape as onTaskDone: launches the work and returns Unit.
        editTask(client, task, scope, groupState, boardState, seasonsState, candidatesState, candidatesDeniedState, strings, errorState)
    }
    Unit
}

private fun onTaskDelete(
    scope: kotlinx.coroutines.CoroutineScope,
    client: ApiClient,
    groupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    boardState: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    seasonsState: androidx.compose.runtime.MutableState<List<TodoSeasonDto>>,
    candidatesState: androidx.compose.runtime.MutableState<List<TodoCandidateDto>>,
    candidatesDeniedState: androidx.compose.runtime.MutableState<Boolean>,
    strings: Strings,
    errorState: androidx.compose.runtime.MutableState<String?>,
) = { task: TodoTaskDto ->
    scope.launch {
        // Same shape as onTaskDone: launches the work and returns Unit.
        deleteTask(client, task, scope, groupState, boardState, seasonsState, candidatesState, candidatesDeniedState, strings, errorState)
    }
    Unit
}

private fun onTaskMove(
    scope: kotlinx.coroutines.CoroutineScope,
    client: ApiClient,
    groupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    boardState: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    seasonsState: androidx.compose.runtime.MutableState<List<TodoSeasonDto>>,
    candidatesState: androidx.compose.runtime.MutableState<List<TodoCandidateDto>>,
    candidatesDeniedState: androidx.compose.runtime.MutableState<Boolean>,
    strings: Strings,
    errorState: androidx.compose.runtime.MutableState<String?>,
) = { task: TodoTaskDto ->
    scope.launch {
        // Same shape as onTaskDone: launches the work and returns Unit.
        moveTask(client, task, scope, groupState, boardState, seasonsState, candidatesState, candidatesDeniedState, strings, errorState)
    }
    Unit
}

private fun onTaskSubmit(
    scope: kotlinx.coroutines.CoroutineScope,
    client: ApiClient,
    groupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    boardState: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    seasonsState: androidx.compose.runtime.MutableState<List<TodoSeasonDto>>,
    candidatesState: androidx.compose.runtime.MutableState<List<TodoCandidateDto>>,
    candidatesDeniedState: androidx.compose.runtime.MutableState<Boolean>,
    formTargetState: androidx.compose.runtime.MutableState<TodoTaskFormTarget?>,
    paneState: androidx.compose.runtime.MutableState<TodoPane>,
    strings: Strings,
    errorState: androidx.compose.runtime.MutableState<String?>,
) = { request: TodoRequestDto ->
    scope.launch {
        // Receives formTargetState and paneState in addition to the state the task callbacks pass
        // on.
        submitTask(client, request, groupState, boardState, scope, seasonsState, candidatesState, candidatesDeniedState, formTargetState, paneState, strings, errorState)
    }
    Unit
}

private fun onTaskSaveRequest(
    scope: kotlinx.coroutines.CoroutineScope,
    client: ApiClient,
    groupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    formTargetState: androidx.compose.runtime.MutableState<TodoTaskFormTarget?>,
    strings: Strings,
    errorState: androidx.compose.runtime.MutableState<String?>,
) = { request: TodoRequestDto ->
    scope.launch {
        // Gets only the group and form state, with no board, seasons or candidates.
        saveTaskRequest(client, request, groupState, formTargetState, strings, errorState)
    }
    Unit
}

private fun onGroupConfirm(
    scope: kotlinx.coroutines.CoroutineScope,
    groupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    client: ApiClient,
    seasonsState: androidx.compose.runtime.MutableState<List<TodoSeasonDto>>,
    boardState: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    paneState: androidx.compose.runtime.MutableState<TodoPane>,
    strings: Strings,
    errorState: androidx.compose.runtime.MutableState<String?>,
) {
    // The group is read when confirm is pressed. With none selected, removal is skipped silently.
    val dto = selectedGroup(groupState) ?: return
    scope.launch {
        removeGroup(client, dto, seasonsState, boardState, paneState, strings, errorState)
    }
}

/**
 * The selected group is read each time the callback runs. With none selected, the index is dropped
 * and nothing is launched.
 */
private fun onGroupReorder(
    scope: kotlinx.coroutines.CoroutineScope,
    groupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    client: ApiClient,
    seasonsState: androidx.compose.runtime.MutableState<List<TodoSeasonDto>>,
    boardState: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    strings: Strings,
    paneState: androidx.compose.runtime.MutableState<TodoPane>,
): (Int) -> Unit = { index ->
    selectedGroup(groupState)?.let { dto ->
        scope.launch {
            reorderGroup(client, dto, index, seasonsState, boardState, strings, paneState)
        }
    }
    Unit
}

private fun onTaskCreate(
    scope: kotlinx.coroutines.CoroutineScope,
    client: ApiClient,
    groupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    boardState: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    seasonsState: androidx.compose.runtime.MutableState<List<TodoSeasonDto>>,
    candidatesState: androidx.compose.runtime.MutableState<List<TodoCandidateDto>>,
    candidatesDeniedState: androidx.compose.runtime.MutableState<Boolean>,
    formTargetState: androidx.compose.runtime.MutableState<TodoTaskFormTarget?>,
    strings: Strings,
    paneState: androidx.compose.runtime.MutableState<TodoPane>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    taskDetailState: androidx.compose.runtime.MutableState<TodoTaskDetailResponse?>,
    pendingGroupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
) = { groupId: String, body: TodoCreateTaskBody ->
    scope.launch {
        // The target group comes from the groupId argument, not from groupState, so a task can be
        // created in a group other than the selected one.
        createTaskInGroup(client, groupId, body, groupState, boardState, seasonsState, scope, candidatesState, candidatesDeniedState, formTargetState, strings, paneState, errorState, taskDetailState, pendingGroupState)
    }
    Unit
}

private fun onMemberEdit(
    scope: kotlinx.coroutines.CoroutineScope,
    client: ApiClient,
    groupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    boardState: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    seasonsState: androidx.compose.runtime.MutableState<List<TodoSeasonDto>>,
    candidatesState: androidx.compose.runtime.MutableState<List<TodoCandidateDto>>,
    candidatesDeniedState: androidx.compose.runtime.MutableState<Boolean>,
    formTargetState: androidx.compose.runtime.MutableState<TodoTaskFormTarget?>,
    paneState: androidx.compose.runtime.MutableState<TodoPane>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    taskDetailState: androidx.compose.runtime.MutableState<TodoTaskDetailResponse?>,
    strings: Strings,
    pendingGroupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
) = { name: String, isChild: Boolean?, shortName: String? ->
    scope.launch {
        editMember(client, name, isChild, shortName, groupState, boardState, scope, seasonsState, candidatesState, candidatesDeniedState, formTargetState, paneState, errorState, taskDetailState, strings, pendingGroupState)
    }
    Unit
}

/**
 * The group is fixed when this callback is built, unlike the other callbacks, which read
 * groupState when they run. A callback kept across a group change still edits the group it was
 * built with.
 */
private fun onGroupEdit(
    scope: kotlinx.coroutines.CoroutineScope,
    client: ApiClient,
    dto: TodoGroupDto,
    boardState: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    seasonsState: androidx.compose.runtime.MutableState<List<TodoSeasonDto>>,
    paneState: androidx.compose.runtime.MutableState<TodoPane>,
    strings: Strings,
    errorState: androidx.compose.runtime.MutableState<String?>,
) = { name: String, isChild: Boolean?, shortName: String? ->
    scope.launch {
        editGroup(client, dto, name, isChild, shortName, boardState, seasonsState, paneState, strings, errorState)
    }
    Unit
}

private fun onMemberRemove(
    scope: kotlinx.coroutines.CoroutineScope,
    client: ApiClient,
    groupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    boardState: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    strings: Strings,
    errorState: androidx.compose.runtime.MutableState<String?>,
) = { memberId: String ->
    scope.launch {
        // Gets only the group and board state, with no seasons, candidates or pane.
        removeMember(client, memberId, groupState, boardState, strings, errorState)
    }
    Unit
}

private fun onMemberSelect(
    scope: kotlinx.coroutines.CoroutineScope,
    client: ApiClient,
    groupState: androidx.compose.runtime.MutableState<TodoGroupDto?>,
    boardState: androidx.compose.runtime.MutableState<TodoBoardDto?>,
    seasonsState: androidx.compose.runtime.MutableState<List<TodoSeasonDto>>,
    candidatesState: androidx.compose.runtime.MutableState<List<TodoCandidateDto>>,
    candidatesDeniedState: androidx.compose.runtime.MutableState<Boolean>,
    strings: Strings,
    paneState: androidx.compose.runtime.MutableState<TodoPane>,
) = { memberId: String ->
    scope.launch {
        selectMember(client, memberId, groupState, boardState, scope, seasonsState, candidatesState, candidatesDeniedState, strings, paneState)
    }
    Unit
}
