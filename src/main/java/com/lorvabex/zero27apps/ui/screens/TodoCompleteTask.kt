/*
 * Marks one task complete through the API, then calls refreshGroup with the open group's task,
 * member, board and group states; any throwable from either call is handed to fail with strings
 * and error.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

/**
 * Completa la tarea: llama al servicio y recarga la lista del grupo abierto.
 */
internal suspend fun todoCompleteTask(
    api: ApiClient,
    task: TodoTaskDto,
    scope: CoroutineScope,
    open: MutableState<TodoGroupDto?>,
    tasks: MutableState<List<TodoTaskDto>>,
    members: MutableState<List<TodoMemberDto>>,
    board: MutableState<TodoBoardDto?>,
    groups: MutableState<List<TodoGroupDto>>,
    strings: Strings,
    error: MutableState<String?>,
) {
    // A throw from the completion call skips the refresh, so the screen keeps its previous lists.
    try { api.todoComplete(task.id); refreshGroup(scope, open, api, tasks, members, board, groups, strings, error) }
    catch (t: Throwable) { fail(strings, error, t) }
}
