/*
 * Accepts one task request through the API, reloads the request list for the selected tab, then
 * calls refreshGroup for the open group; any throwable from these steps is passed to fail along
 * with strings and error.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoRequestDto
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

/**
 * Acepta la solicitud [req], vuelve a cargar las solicitudes de la pestaña actual y
 * recarga la lista del grupo abierto.
 */
internal suspend fun todoAcceptRequestTask(
    api: ApiClient,
    req: TodoRequestDto,
    requestTab: MutableState<String>,
    requests: MutableState<List<TodoRequestDto>>,
    scope: CoroutineScope,
    open: MutableState<TodoGroupDto?>,
    tasks: MutableState<List<TodoTaskDto>>,
    members: MutableState<List<TodoMemberDto>>,
    board: MutableState<TodoBoardDto?>,
    groups: MutableState<List<TodoGroupDto>>,
    strings: Strings,
    error: MutableState<String?>,
) {
    try {
        // If this throws, neither list is reloaded.
        api.todoAcceptRequest(req.id)
        // requestTab is read only after the accept returns; if this fetch throws, requests keeps
        // its old list and refreshGroup is skipped.
        requests.value = api.todoRequests(requestTab.value)
        refreshGroup(scope, open, api, tasks, members, board, groups, strings, error)
    } catch (t: Throwable) { fail(strings, error, t) }
}
