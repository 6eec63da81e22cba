package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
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
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These helpers read or write state.value directly; a write notifies the Compose readers of that
 * state.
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

internal fun writeFormFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedGroupOrNull(state: MutableState<TodoGroupDto?>): TodoGroupDto? = state.value

private fun readDialogFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDialogFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSheetFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSheetFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setPane(state: MutableState<TodoPane>, value: TodoPane) { state.value = value }
internal fun setGroups(state: MutableState<List<TodoGroupDto>>, value: List<TodoGroupDto>) { state.value = value }
internal fun setOpenGroup(state: MutableState<TodoGroupDto?>, value: TodoGroupDto?) { state.value = value }
internal fun setTasks(state: MutableState<List<TodoTaskDto>>, value: List<TodoTaskDto>) { state.value = value }
internal fun setMembers(state: MutableState<List<TodoMemberDto>>, value: List<TodoMemberDto>) { state.value = value }
internal fun setCandidates(state: MutableState<List<TodoCandidateDto>>, value: List<TodoCandidateDto>) { state.value = value }
internal fun setCandidatesDenied(state: MutableState<Boolean>, value: Boolean) { state.value = value }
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
    val message = when (error) {
        is ApiException -> error.message ?: error.code
        else -> strings.tryAgain
    }
    setError(state, message)
}

internal fun reportFailure(strings: Strings, state: MutableState<String?>, error: Throwable) = fail(strings, state, error)

/**
 * Launches one load that replaces the group list, then the category list, with busy set for its
 * whole run.
 */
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
        // Set inside the coroutine, so busy turns on when the coroutine starts rather than when
        // launch is called.
        setBusy(busy, true)
        try {
            // Groups are stored before categories are requested, so if this call throws, neither
            // list changes and the catch below runs.
            setGroups(groups, client.todoGroups())
            // A failing category request falls back to an empty list instead of an error.
            setCategories(categories, runCatching { client.todoCategories() }.getOrDefault(emptyList()))
        } catch (e: Throwable) {
            // Only a failing group request gets here, because runCatching already absorbs any
            // category failure.
            fail(strings, error, e)
        } finally {
            // Runs after success, error or cancellation, so the busy flag never stays set once the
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
    sheetOpen: MutableState<Boolean>,
    client: ApiClient,
    busy: MutableState<Boolean>,
    tasks: MutableState<List<TodoTaskDto>>,
    members: MutableState<List<TodoMemberDto>>,
    board: MutableState<TodoBoardDto?>,
    strings: Strings,
    error: MutableState<String?>,
    dto: TodoGroupDto,
) {
    // The pane switches and the sheet closes before loading starts.
    setOpenGroup(group, dto); setPane(pane, TodoPane.GROUP); writeSheetFlag(sheetOpen, false)
    scope.launch {
        setBusy(busy, true)
        try {
            // Tasks load first: if this call throws, members and board are never requested and
            // keep their earlier values, and only this failure reaches the error state.
            setTasks(tasks, client.todoTasks(dto.id))
            // A members failure becomes an empty list and does not stop the board load.
            setMembers(members, runCatching { client.todoMembers(dto.id) }.getOrDefault(emptyList()))
            // The board is fetched only for power-enabled groups; any other group clears it to
            // null, and a failed fetch also yields null.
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
    // Unlike group loading, this does not toggle the busy flag.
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
    setDirection(directionState, direction); setPane(pane, TodoPane.REQUESTS)
    scope.launch { try { setRequests(requests, client.todoRequests(direction)) } catch (e: Throwable) { fail(strings, error, e) } }
}
