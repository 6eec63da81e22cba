/*
 * Sends a request for the task in the given detail and then calls refreshGroup with the shared
 * states; failures go to fail with errorState.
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

internal suspend fun requestTask(
    client: ApiClient,
    current: TodoTaskDetailResponse,
    scope: CoroutineScope,
    openState: MutableState<TodoGroupDto?>,
    tasksState: MutableState<List<TodoTaskDto>>,
    membersState: MutableState<List<TodoMemberDto>>,
    boardState: MutableState<TodoBoardDto?>,
    groupsState: MutableState<List<TodoGroupDto>>,
    strings: Strings,
    errorState: MutableState<String?>,
) {
    try {
        // No detailState is taken here, so only refreshGroup runs after success; a null task
        // throws at the !! before the request is sent.
        client.todoRequest(current.task!!.id)
        refreshGroup(scope, openState, client, tasksState, membersState, boardState, groupsState, strings, errorState)
    } catch (e: Throwable) {
        fail(strings, errorState, e)
    }
}
