package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoTaskDetailResponse
import com.lorvabex.zero27apps.ui.i18n.Strings

suspend fun deleteTodoGroupAndReload(
    api: ApiClient,
    open: MutableState<TodoGroupDto?>,
    settingsOpen: MutableState<Boolean>,
    detail: MutableState<TodoTaskDetailResponse?>,
    pane: MutableState<TodoPane>,
    groups: MutableState<List<TodoGroupDto>>,
    strings: Strings,
    error: MutableState<String?>,
) {
    try {
        // If no group is open, the !! throws before any request is sent. The catch then hands that
        // exception to fail.
        api.todoDeleteGroup(open.value!!.id)
        // Settings, selection and detail are cleared only after the delete succeeds. The pane then
        // returns to GROUPS, so the screen no longer points at the removed group.
        settingsOpen.value = false
        open.value = null
        detail.value = null
        pane.value = TodoPane.GROUPS
        groups.value = api.todoGroups()
    } catch (throwable: Throwable) {
        fail(strings, error, throwable)
    }
}
