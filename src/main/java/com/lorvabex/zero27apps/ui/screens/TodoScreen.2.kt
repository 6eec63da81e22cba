package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reloads a group's tasks, members, board and the group list in the background
// and reports any failure.
private fun refreshGroup(
    scope: CoroutineScope,
    openGroupState: MutableState<TodoGroupDto?>,
    client: ApiClient,
    tasksState: MutableState<List<TodoTaskDto>>,
    membersState: MutableState<List<TodoMemberDto>>,
    boardState: MutableState<TodoBoardDto?>,
    groupsState: MutableState<List<TodoGroupDto>>,
    strings: Strings,
    errorState: MutableState<String?>,
    dto: TodoGroupDto?,
) {
    // With no group given, nothing is launched and no state changes.
    val target = dto ?: return
    scope.launch {
        try {
            // Only a failed task request reaches the catch below, which skips the members, board
            // and group reloads.
            setTasks(tasksState, client.todoTasks(target.id))
            // Keep the current members if the request fails.
            val collaborators = runCatching { client.todoMembers(target.id) }
            setMembers(membersState, collaborators.getOrElse { membersOf(membersState) })
            // The board is only fetched for groups with power enabled; a failed request clears it.
            val board = if (target.powerEnabled) runCatching { client.todoBoard(target.id) }.getOrNull() else null
            setBoard(boardState, board)

            // A failed group-list request ends the refresh silently, with no error shown, leaving
            // the group list and open group as they were.
            val groups = runCatching { client.todoGroups() }.getOrNull() ?: return@launch
            setGroups(groupsState, groups)
            // Reopen the freshly fetched summary of the group, or keep the one we refreshed by.
            setOpenGroup(openGroupState, groups.firstOrNull { it.id == target.id } ?: target)
        } catch (e: Throwable) {
            fail(strings, errorState, e)
        }
    }
}
