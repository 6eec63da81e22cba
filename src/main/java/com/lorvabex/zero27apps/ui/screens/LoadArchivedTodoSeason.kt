/*
 * Fetches an archived season of a group by its number and shows it in the SEASON pane. If the
 * fetch fails, fail reports the error.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoSeasonDto
import com.lorvabex.zero27apps.ui.i18n.Strings

suspend fun loadArchivedTodoSeason(
    api: ApiClient,
    group: TodoGroupDto,
    number: Int,
    archived: MutableState<TodoSeasonDto?>,
    pane: MutableState<TodoPane>,
    strings: Strings,
    error: MutableState<String?>,
) {
    try {
        archived.value = api.todoSeason(group.id, number)
        // The pane switches only after the fetch succeeds. If the fetch fails, the current view
        // stays in place instead of showing an empty season.
        pane.value = TodoPane.SEASON
    } catch (throwable: Throwable) {
        fail(strings, error, throwable)
    }
}
