/*
 * Claims the task held in current on the server, then reloads that task's detail into the detail
 * state and refreshes the open group's tasks, members, board and groups state. Any failure is
 * handed to fail along with the strings and the error state.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoTaskDetailResponse
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

suspend fun claimAndRefresh(
    api: ApiClient,
    current: TodoTaskDetailResponse,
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
    // A null task makes the !! throw inside this try, so it is reported like a failed claim, and
    // the return skips the refresh.
    try { api.todoClaim(current.task!!.id) } catch (t: Throwable) { fail(strings, error, t); return }
    try {
        // The task is reopened before the group refresh, so if openTask throws, refreshGroup never
        // runs and only that failure reaches fail.
        openTask(scope, api, detail, strings, error, current.task!!.id)
        refreshGroup(scope, open, api, tasks, members, board, groups, strings, error)
    } catch (t: Throwable) { fail(strings, error, t) }
}
