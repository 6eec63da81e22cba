package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

internal suspend fun removeTodoMember(
    api: ApiClient,
    memberId: String,
    open: MutableState<TodoGroupDto?>,
    members: MutableState<List<TodoMemberDto>>,
    scope: CoroutineScope,
    tasks: MutableState<List<TodoTaskDto>>,
    board: MutableState<TodoBoardDto?>,
    groups: MutableState<List<TodoGroupDto>>,
    strings: Strings,
    error: MutableState<String?>
) = runCatching {
    // A null open group throws here, so neither the removal nor the refresh runs, and the
    // exception reaches fail.
    members.value = api.todoRemoveMember(open.value!!.id, memberId)
    refreshGroup(scope, open, api, tasks, members, board, groups, strings, error)
}.onFailure { fail(strings, error, it) }
