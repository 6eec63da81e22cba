/*
 * Reopens the task in the given detail, then calls openTask with its id followed by refreshGroup,
 * in that order, using the shared states.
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

internal suspend fun reopenTask(
    client: ApiClient,
    current: TodoTaskDetailResponse,
    scope: CoroutineScope,
    detailState: MutableState<TodoTaskDetailResponse?>,
    strings: Strings,
    errorState: MutableState<String?>,
    openState: MutableState<TodoGroupDto?>,
    tasksState: MutableState<List<TodoTaskDto>>,
    membersState: MutableState<List<TodoMemberDto>>,
    boardState: MutableState<TodoBoardDto?>,
    groupsState: MutableState<List<TodoGroupDto>>,
) {
    try {
        client.todoReopen(current.task!!.id)
        // openTask receives detailState and the same id that was just reopened, so the detail
        // state is driven from that task.
        openTask(scope, client, detailState, strings, errorState, current.task!!.id)
        refreshGroup(scope, openState, client, tasksState, membersState, boardState, groupsState, strings, errorState)
    } catch (e: Throwable) {
        fail(strings, errorState, e)
    }
}
