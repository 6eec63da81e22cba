package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoRequestDto
import com.lorvabex.zero27apps.ui.i18n.Strings

suspend fun denyTodoRequestAndReload(
    api: ApiClient,
    request: TodoRequestDto,
    requestTab: MutableState<String>,
    requests: MutableState<List<TodoRequestDto>>,
    strings: Strings,
    error: MutableState<String?>,
) {
    try {
        api.todoDenyRequest(request.id)
        // The tab is read after the deny completes, so the reload uses whichever tab is selected
        // at that moment.
        requests.value = api.todoRequests(requestTab.value)
    } catch (throwable: Throwable) {
        fail(strings, error, throwable)
    }
}
