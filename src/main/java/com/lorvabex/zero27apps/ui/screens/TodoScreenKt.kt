package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoCandidateDto
import com.lorvabex.zero27apps.data.TodoCategoryDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoRequestDto
import com.lorvabex.zero27apps.data.TodoSeasonDto
import com.lorvabex.zero27apps.data.TodoTaskDetailResponse
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These helpers read or write state.value directly; a write notifies the Compose readers of that
 * state.
 */
private fun readPane(state: MutableState<TodoPane>): TodoPane = state.value

internal fun readGroups(state: MutableState<List<TodoGroupDto>>): List<TodoGroupDto> = state.value

internal fun readSelectedGroup(
    state: MutableState<TodoGroupDto?>,
): TodoGroupDto? = state.value

private fun readTasks(state: MutableState<List<TodoTaskDto>>): List<TodoTaskDto> = state.value

private fun readMembers(state: MutableState<List<TodoMemberDto>>): List<TodoMemberDto> = state.value

private fun readCandidates(state: MutableState<List<TodoCandidateDto>>): List<TodoCandidateDto> = state.value

private fun readBusyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusyFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCategories(state: MutableState<List<TodoCategoryDto>>): List<TodoCategoryDto> = state.value

private fun readBoard(state: MutableState<TodoBoardDto?>): TodoBoardDto? = state.value

private fun readSeasons(state: MutableState<List<TodoSeasonDto>>): List<TodoSeasonDto> = state.value

private fun readSeason(state: MutableState<TodoSeasonDto?>): TodoSeasonDto? = state.value

private fun readRequests(state: MutableState<List<TodoRequestDto>>): List<TodoRequestDto> = state.value

internal fun readText(state: MutableState<String>): String = state.value

private fun readTaskDetail(
    state: MutableState<TodoTaskDetailResponse?>,
): TodoTaskDetailResponse? = state.value

private fun readTaskFormTarget(
    state: MutableState<TodoTaskFormTarget?>,
): TodoTaskFormTarget? = state.value

private fun readFormFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFormFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedGroupOrNull(state: MutableState<TodoGroupDto?>): TodoGroupDto? = state.value

private fun readDialogFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDialogFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSheetFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSheetFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String>): String = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// API errors show their own message (or code); anything else shows a generic retry text.
internal fun fail(strings: Strings, state: MutableState<String>, error: Throwable) {
    val message = when (error) {
        is ApiException -> error.message ?: error.code
        else -> strings.tryAgain
    }
    setError(state, message)
}

/**
 * Launches one load that replaces the group list, then the category list, with busy set for its
 * whole run.
 */
private fun loadGroups(
    scope: CoroutineScope,
    client: ApiClient,
    busy: MutableState<Boolean>,
    groups: MutableState<List<TodoGroupDto>>,
    categories: MutableState<List<TodoCategoryDto>>,
    strings: Strings,
    error: MutableState<String>,
) {
    scope.launch {
        // Set inside the coroutine, so busy turns on when the coroutine starts rather than when
        // launch is called.
        setBusy(busy, true)
        try {
            // Groups are stored before categories are requested, so if this call throws, neither
            // list changes and the catch below runs.
            setGroups(groups, client.todoGroups())
            // A failing category request falls back to an empty list instead of an error.
            setCategories(categories, runCatching { client.todoCategories() }.getOrDefault(emptyList()))
        } catch (e: Throwable) {
            // Only a failing group request gets here, because runCatching already absorbs any
            // category failure.
            fail(strings, error, e)
        } finally {
            // Runs after success, error or cancellation, so the busy flag never stays set once the
            // coroutine ends.
            setBusy(busy, false)
        }
    }
}
