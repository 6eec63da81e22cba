/*
 * Sends body as an update for the task held in current, then reloads that task's detail into the
 * detail state and refreshes the open group's tasks, members, board and groups state. The update
 * must succeed before any reload is attempted, and every failure is handed to fail with the
 * strings and the error state.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoTaskDetailResponse
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.data.TodoUpdateTaskBody
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

suspend fun updateTaskAndRefresh(
    api: ApiClient,
    current: TodoTaskDetailResponse,
    body: TodoUpdateTaskBody,
    scope: CoroutineScope,
    detail: MutableState<TodoTaskDetailResponse?>,
    strings: Strings,
    error: MutableState<String?>,
    open: MutableState<TodoGroupDto?>,
    tasks: MutableState<List<TodoTaskDto>>,
    members: MutableState<List<TodoMemberDto>>,
    board: MutableState<TodoBoardDto?>,
    groups: MutableState<List<TodoGroupDto>>
) {
    try {
        // A null task throws at the !! here, so it is caught below like any failed update.
        api.todoUpdateTask(current.task!!.id, body)
    } catch (t: Throwable) {
        fail(strings, error, t)
        // Returning here keeps the screen from reloading after an update that did not go through.
        return
    }
    try {
        // Detail is reloaded first; if this throws, refreshGroup below is skipped and the failure
        // is reported in the catch.
        openTask(scope, api, detail, strings, error, current.task!!.id)
        refreshGroup(scope, open, api, tasks, members, board, groups, strings, error)
    } catch (t: Throwable) {
        fail(strings, error, t)
    }
}
