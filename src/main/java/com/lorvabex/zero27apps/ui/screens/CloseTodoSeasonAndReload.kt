package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoSeasonDto
import com.lorvabex.zero27apps.ui.i18n.Strings

suspend fun closeTodoSeasonAndReload(
    api: ApiClient,
    group: TodoGroupDto,
    board: MutableState<TodoBoardDto?>,
    seasons: MutableState<List<TodoSeasonDto>>,
    groups: MutableState<List<TodoGroupDto>>,
    strings: Strings,
    error: MutableState<String?>,
) {
    // Any throwable from the close or from a reload is passed to fail with strings and error.
    // States already assigned before the failure keep their new values.
    try {
        api.todoCloseSeason(group.id)
        // The reads run only after the close call returns, so they fetch data from after the
        // close.
        board.value = api.todoBoard(group.id)
        seasons.value = api.todoSeasons(group.id)
        groups.value = api.todoGroups()
    } catch (throwable: Throwable) {
        fail(strings, error, throwable)
    }
}
