package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoRequestDto
import com.lorvabex.zero27apps.data.TodoTaskDetailResponse
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Shows the group pane and loads its tasks, members and, for power-enabled groups, the board.
// Members and board fall back to empty/null on failure; a task failure is reported.
private fun openGroup(
    scope: CoroutineScope,
    group: MutableState<TodoGroupDto>,
    pane: MutableState<TodoPane>,
    sheetOpen: MutableState<Boolean>,
    client: ApiClient,
    busy: MutableState<Boolean>,
    tasks: MutableState<List<TodoTaskDto>>,
    members: MutableState<List<TodoMemberDto>>,
    board: MutableState<TodoBoardDto?>,
    strings: Strings,
    error: MutableState<String>,
    dto: TodoGroupDto,
) {
    // The pane switches and the sheet closes before loading starts.
    setGroup(group, dto); setPane(pane, TodoPane.GROUP); setFlag(sheetOpen, false)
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
private fun openTask(
    scope: CoroutineScope,
    client: ApiClient,
    detail: MutableState<TodoTaskDetailResponse>,
    strings: Strings,
    error: MutableState<String>,
    id: String,
) {
    // Unlike group loading, this does not toggle the busy flag.
    scope.launch { try { setDetail(detail, client.todoTask(id)) } catch (e: Throwable) { fail(strings, error, e) } }
}

// Shows the requests pane and loads the requests for the given direction.
private fun openRequests(
    scope: CoroutineScope,
    directionState: MutableState<String>,
    pane: MutableState<TodoPane>,
    client: ApiClient,
    requests: MutableState<List<TodoRequestDto>>,
    strings: Strings,
    error: MutableState<String>,
    direction: String,
) {
    setDirection(directionState, direction); setPane(pane, TodoPane.REQUESTS)
    scope.launch { try { setRequests(requests, client.todoRequests(direction)) } catch (e: Throwable) { fail(strings, error, e) } }
}
