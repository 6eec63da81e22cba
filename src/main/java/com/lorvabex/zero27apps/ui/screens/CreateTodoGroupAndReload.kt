package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

internal suspend fun createTodoGroupAndReload(
    api: ApiClient,
    name: String,
    power: Boolean?,
    period: String?,
    groupForm: MutableState<Boolean>,
    groups: MutableState<List<TodoGroupDto>>,
    scope: CoroutineScope,
    open: MutableState<TodoGroupDto?>,
    pane: MutableState<TodoPane>,
    onlyDone: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    tasks: MutableState<List<TodoTaskDto>>,
    members: MutableState<List<TodoMemberDto>>,
    board: MutableState<TodoBoardDto?>,
    strings: Strings,
    error: MutableState<String?>
) = runCatching {
    val group = api.todoCreateGroup(name, power, period)
    // The form closes only after creation succeeds. If the reload below throws, the group exists
    // and the form is closed, but nothing is opened.
    groupForm.value = false
    groups.value = api.todoGroups()
    openGroup(scope, open, pane, onlyDone, api, busy, tasks, members, board, strings, error, group)
}.onFailure { fail(strings, error, it) }
