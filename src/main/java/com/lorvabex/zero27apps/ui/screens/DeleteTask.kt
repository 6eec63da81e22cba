/*
 * Deletes the task held in a detail response, closes that detail and passes the shared states to
 * refreshGroup, sending any throwable to fail.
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

internal suspend fun deleteTask(
    client: ApiClient,
    current: TodoTaskDetailResponse,
    detailState: MutableState<TodoTaskDetailResponse?>,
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
        // A null current.task throws at the !! before any request is sent, and the catch hands
        // that exception to fail just like a network error.
        client.todoDeleteTask(current.task!!.id)
        detailState.value = null
        // The group passed on is whatever openState holds, not one looked up from the deleted
        // task.
        refreshGroup(scope, openState, client, tasksState, membersState, boardState, groupsState, strings, errorState)
    } catch (e: Throwable) {
        fail(strings, errorState, e)
    }
}
