/*
 * Sends a name and power-settings update for a group, ends editing, shows the returned group as
 * the open one, and reloads the group list.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoUpdateGroupBody
import com.lorvabex.zero27apps.ui.i18n.Strings

internal suspend fun updateTodoGroup(
    api: ApiClient,
    group: TodoGroupDto,
    name: String,
    power: Boolean?,
    period: String?,
    editingGroup: MutableState<TodoGroupDto?>,
    open: MutableState<TodoGroupDto?>,
    groups: MutableState<List<TodoGroupDto>>,
    strings: Strings,
    error: MutableState<String?>
) = runCatching {
    val updated = api.todoUpdateGroup(group.id, TodoUpdateGroupBody(name = name, powerEnabled = power, powerPeriod = period))
    editingGroup.value = null
    open.value = updated
    groups.value = api.todoGroups()
}.onFailure { fail(strings, error, it) }
