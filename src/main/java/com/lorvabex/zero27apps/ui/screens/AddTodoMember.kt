package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.ui.i18n.Strings

internal suspend fun addTodoMember(
    api: ApiClient,
    memberId: String,
    open: MutableState<TodoGroupDto?>,
    members: MutableState<List<TodoMemberDto>>,
    strings: Strings,
    error: MutableState<String?>
) = runCatching {
    // If open holds null, the !! throws inside runCatching, so members stays unchanged and the
    // exception is passed to fail.
    members.value = api.todoAddMember(open.value!!.id, memberId)
}.onFailure { fail(strings, error, it) }
