/*
 * Sends a new task for the given group to the server, then closes the task form and passes the
 * shared Compose states to refreshGroup or openGroup, depending on whether that group is the one
 * currently open. Any throwable from these steps is caught and handed to fail along with strings
 * and errorState.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoCreateTaskBody
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

internal suspend fun createTask(
    client: ApiClient,
    groupId: String,
    body: TodoCreateTaskBody,
    taskFormState: MutableState<TodoTaskFormTarget?>,
    groupsState: MutableState<List<TodoGroupDto>>,
    openState: MutableState<TodoGroupDto?>,
    scope: CoroutineScope,
    tasksState: MutableState<List<TodoTaskDto>>,
    membersState: MutableState<List<TodoMemberDto>>,
    boardState: MutableState<TodoBoardDto?>,
    strings: Strings,
    errorState: MutableState<String?>,
    paneState: MutableState<TodoPane>,
    onlyDoneState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    try {
        client.todoCreateTask(groupId, body)
        taskFormState.value = null
        // If groupId is not found in groupsState, grp is null and neither branch runs, although
        // the form has already been cleared.
        val grp = groupsState.value.firstOrNull { it.id == groupId }
        if (grp != null) {
            // Refresh the group if it is already open, otherwise open it
            if (openState.value?.id == grp.id) {
                refreshGroup(
                    scope,
                    openState,
                    client,
                    tasksState,
                    membersState,
                    boardState,
                    groupsState,
                    strings,
                    errorState
                )
            } else {
                // With nothing open, openState.value?.id is null and never equals grp.id, so this
                // branch runs; it also runs when another group is open, for example creating in
                // group b while a is shown.
                openGroup(
                    scope,
                    openState,
                    paneState,
                    onlyDoneState,
                    client,
                    busyState,
                    tasksState,
                    membersState,
                    boardState,
                    strings,
                    errorState,
                    grp,
                )
            }
        }
    } catch (e: Throwable) {
        fail(strings, errorState, e)
    }
}
