package com.lorvabex.zero27apps.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoCandidateDto
import com.lorvabex.zero27apps.data.TodoCategoryDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoRequestDto
import com.lorvabex.zero27apps.data.TodoSeasonDto
import com.lorvabex.zero27apps.data.TodoTaskDetailResponse
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.theme.LocalPalette
import kotlinx.coroutines.launch

/** Entry point of the Todo module. [startAction] = "new_task" opens the task form. */
@Composable
fun TodoScreen(
    api: ApiClient,
    userId: String?,
    isAdmin: Boolean,
    onBack: () -> Unit,
    startAction: String? = null,
    onStartConsumed: () -> Unit = {},
    initialGroupId: String? = null,
    onInitialGroupConsumed: () -> Unit = {},
) {
    val palette = LocalPalette.current
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()

    var pane by remember { mutableStateOf(TodoPane.GROUPS) }

    // Groups
    var groups by remember { mutableStateOf<List<TodoGroupDto>>(emptyList()) }
    var open by remember { mutableStateOf<TodoGroupDto?>(null) }
    var tasks by remember { mutableStateOf<List<TodoTaskDto>>(emptyList()) }
    var members by remember { mutableStateOf<List<TodoMemberDto>>(emptyList()) }
    var candidates by remember { mutableStateOf<List<TodoCandidateDto>>(emptyList()) }
    var candidatesDenied by remember { mutableStateOf(false) }
    var categories by remember { mutableStateOf<List<TodoCategoryDto>>(emptyList()) }

    // Power
    var board by remember { mutableStateOf<TodoBoardDto?>(null) }
    var seasons by remember { mutableStateOf<List<TodoSeasonDto>>(emptyList()) }
    var openSeason by remember { mutableStateOf<TodoSeasonDto?>(null) }

    // Requests
    var requests by remember { mutableStateOf<List<TodoRequestDto>>(emptyList()) }
    // Requests open on the incoming tab.
    var requestTab by remember { mutableStateOf("incoming") }

    // Sheets / forms
    var detail by remember { mutableStateOf<TodoTaskDetailResponse?>(null) }
    var taskForm by remember { mutableStateOf<TodoTaskFormTarget?>(null) }
    var groupFormCreate by remember { mutableStateOf(false) }
    var groupFormEdit by remember { mutableStateOf<TodoGroupDto?>(null) }
    var showGroupSettings by remember { mutableStateOf(false) }
    var onlyDone by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Initial load
    LaunchedEffect(api) { loadGroups() }
    // Open the group passed in by the caller, if it is in the list.
    LaunchedEffect(initialGroupId) {
        val gid = initialGroupId ?: return@LaunchedEffect
        // The id is consumed even when no group in the current list matches, so it is not retried
        // later.
        groups.firstOrNull { it.id == gid }?.let { openGroup(it) }
        onInitialGroupConsumed()
    }
    LaunchedEffect(startAction) {
        when (startAction) {
            "new_task" -> { taskForm = TodoTaskFormTarget(open); onStartConsumed() }
        }
    }

    val hasDetail = detail != null
    // The task detail sheet is tracked separately in hasDetail.
    val overlayOpen = taskForm != null || groupFormCreate || groupFormEdit != null || showGroupSettings
    // Enabled only when there is a sheet, dialog or inner pane to leave; on the groups list with
    // nothing open, back falls through to the caller's handler.
    BackHandler(enabled = pane != TodoPane.GROUPS || hasDetail || overlayOpen) {
        // Close open sheets and dialogs first, otherwise step back one pane.
        if (hasDetail || taskForm != null || groupFormCreate || groupFormEdit != null || showGroupSettings) {
            detail = null
            taskForm = null
            groupFormCreate = false
            groupFormEdit = null
            showGroupSettings = false
        } else {
            // Requests and group both step back to the groups list, even when requests were opened
            // from inside a group.
            pane = when (pane) {
                TodoPane.SEASON -> TodoPane.POWER
                TodoPane.POWER -> TodoPane.GROUP
                else -> TodoPane.GROUPS
            }
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(palette.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val title = when (pane) {
                TodoPane.GROUPS -> "NotNow"
                TodoPane.GROUP -> open?.name ?: "NotNow"
                TodoPane.REQUESTS -> strings.todoRequests
                TodoPane.POWER -> strings.todoPower + " · " + (open?.name ?: "")
                // The season number is left blank until a season is loaded.
                TodoPane.SEASON -> strings.todoResults + " · " + (openSeason?.number?.toString() ?: "")
            }
            TodoHeader(
                title,
                {
                    if (pane == TodoPane.GROUPS) {
                        onBack()
                    } else {
                        // Same pane mapping as the system back handler above; keep the two in
                        // step.
                        pane = when (pane) {
                            TodoPane.SEASON -> TodoPane.POWER
                            TodoPane.POWER -> TodoPane.GROUP
                            else -> TodoPane.GROUPS
                        }
                    }
                },
                if (pane == TodoPane.GROUP) strings.todoRequests to {
                    openRequests("incoming")
                } else null,
                if (pane == TodoPane.GROUP && open != null && open?.personal == false) {
                    { showGroupSettings = true; loadCandidates() }
                } else null,
            )

            when (pane) {
                TodoPane.GROUPS -> TodoModulePane(
                    groups,
                    busy,
                    ::openGroup,
                    { openRequests("incoming") },
                    { groupFormCreate = true },
                )
                TodoPane.GROUP -> TodoGroupPane(
                    open,
                    tasks,
                    onlyDone,
                    userId,
                    { onlyDone = !onlyDone },
                    { taskForm = TodoTaskFormTarget(open) },
                    ::openPower,
                    ::openTask,
                    { task ->
                        scope.launch {
                            // A failure leaves the list as it was and shows the exception message.
                            runCatching { api.todoCompleteTask(task.id) }
                                .onSuccess { refreshGroup() }
                                .onFailure { error = it.message }
                        }
                    },
                    { task ->
                        scope.launch {
                            runCatching { api.todoReopenTask(task.id) }
                                .onSuccess { refreshGroup() }
                                .onFailure { error = it.message }
                        }
                    },
                    { task ->
                        scope.launch {
                            runCatching { api.todoAcceptTask(task.id) }
                                .onSuccess { refreshGroup() }
                                .onFailure { error = it.message }
                        }
                    },
                    { task ->
                        scope.launch {
                            runCatching { api.todoRejectTask(task.id) }
                                .onSuccess { refreshGroup() }
                                .onFailure { error = it.message }
                        }
                    },
                )
                TodoPane.REQUESTS -> TodoRequestsPane(
                    requests,
                    requestTab,
                    ::openRequests,
                    { req ->
                        scope.launch {
                            runCatching { api.todoAcceptRequest(req.id) }
                                .onSuccess { requests = requests.filter { it.id != req.id }; refreshGroup() }
                                .onFailure { error = it.message }
                        }
                    },
                    { req ->
                        scope.launch {
                            runCatching { api.todoRejectRequest(req.id) }
                                .onSuccess { requests = requests.filter { it.id != req.id } }
                                .onFailure { error = it.message }
                        }
                    },
                )
                TodoPane.POWER -> TodoPowerPane(
                    open,
                    board,
                    seasons,
                    open?.ownerId != null && open?.ownerId == userId,
                    {
                        open?.let { g ->
                            scope.launch {
                                // Toggles from the value held in open when tapped; on success the
                                // server's copy replaces open.
                                runCatching { api.todoSetPower(g.id, !g.powerEnabled) }
                                    .onSuccess { updated ->
                                        open = updated
                                        // Replace the group in the list too, so the groups pane
                                        // shows the change without a reload.
                                        groups = groups.map { if (it.id == updated.id) updated else it }
                                    }
                                    .onFailure { error = it.message }
                            }
                        }
                    },
                    { number ->
                        open?.let { g ->
                            scope.launch {
                                runCatching { api.todoSeason(g.id, number) }
                                    .onSuccess { openSeason = it; pane = TodoPane.SEASON }
                                    .onFailure { error = it.message }
                            }
                        }
                    },
                )
                TodoPane.SEASON -> TodoSeasonPane(openSeason)
            }
        }

        // ----- Dialogs / sheets -----
        taskForm?.let { form ->
            TodoTaskFormDialog(
                groups,
                categories,
                form,
                if (form.group?.id == open?.id) members else emptyList(),
                userId,
                { taskForm = null },
                { gid, body ->
                    scope.launch {
                        runCatching { api.todoCreateTask(gid, body) }
                            .onSuccess {
                                taskForm = null
                                // After creating, the target group is reopened by id to reload its
                                // tasks; nothing opens if the id is not in the loaded list.
                                groups.firstOrNull { it.id == gid }?.let { openGroup(it) }
                            }
                            .onFailure { error = it.message }
                    }
                },
            )
        }
        if (groupFormCreate) {
            TodoGroupFormDialog(
                onDismiss = { groupFormCreate = false },
                onSave = { name, visibility, reviewTasks ->
                    scope.launch {
                        runCatching { api.todoCreateGroup(name, visibility, reviewTasks) }
                            .onSuccess { g -> groupFormCreate = false; groups = groups + g; openGroup(g) }
                            .onFailure { error = it.message }
                    }
                },
            )
        }
        groupFormEdit?.let { g ->
            TodoGroupFormDialog(
                g,
                { groupFormEdit = null },
                { n, v, r ->
                    scope.launch {
                        runCatching { api.todoUpdateGroup(g.id, n, v, r) }
                            .onSuccess { updated ->
                                groupFormEdit = null
                                open = updated
                                // Kept in sync with open, as in the power toggle.
                                groups = groups.map { if (it.id == updated.id) updated else it }
                            }
                            .onFailure { error = it.message }
                    }
                },
            )
        }
        if (showGroupSettings && open != null) {
            // Captured once so the dialog receives a non-null group; the callbacks below still
            // re-read open when they run.
            val g = open!!
            TodoGroupSettingsDialog(
                g,
                members,
                candidates,
                candidatesDenied,
                isAdmin && !candidatesDenied,
                open?.ownerId != null && open?.ownerId == userId,
                { showGroupSettings = false },
                ::loadCandidates,
                { uid ->
                    open?.let { grp ->
                        scope.launch {
                            // Adding and then refetching share one runCatching, so a failure in
                            // either shows the error and leaves members unchanged.
                            runCatching { api.todoAddMember(grp.id, uid); api.todoMembers(grp.id) }
                                .onSuccess { members = it.members }
                                .onFailure { error = it.message }
                        }
                    }
                },
                { uid ->
                    open?.let { grp ->
                        scope.launch {
                            // Removal reloads the whole group rather than just the member list.
                            runCatching { api.todoRemoveMember(grp.id, uid) }
                                .onSuccess { refreshGroup() }
                                .onFailure { error = it.message }
                        }
                    }
                },
                { groupFormEdit = open },
                {
                    open?.let { grp ->
                        scope.launch {
                            runCatching { api.todoLeaveGroup(grp.id) }
                                .onSuccess {
                                    // Leaving clears every piece of state tied to the group and
                                    // drops it from the list, so no pane or sheet points at it
                                    // afterwards.
                                    showGroupSettings = false
                                    detail = null
                                    open = null
                                    pane = TodoPane.GROUPS
                                    groups = groups.filter { it.id != grp.id }
                                }
                                .onFailure { error = it.message }
                        }
                    }
                },
            )
        }
        detail?.let { d ->
            val task = d.task
            // The current user may act on unassigned tasks or tasks assigned to them.
            val canAct = task != null && (task.assigneeId == null || task.assigneeId == userId)
            TodoTaskDetailSheet(
                d,
                userId,
                canAct,
                categories,
                open?.powerEnabled == true,
                { detail = null; refreshGroup() },
                { body ->
                    task?.let { t ->
                        scope.launch {
                            runCatching { api.todoUpdateTask(t.id, body) }
                                .onSuccess { detail = it; refreshGroup() }
                                .onFailure { error = it.message }
                        }
                    }
                },
                {
                    task?.let { t ->
                        scope.launch {
                            runCatching { api.todoCompleteTask(t.id) }
                                .onSuccess { detail = it; refreshGroup() }
                                .onFailure { error = it.message }
                        }
                    }
                },
                {
                    task?.let { t ->
                        scope.launch {
                            runCatching { api.todoReopenTask(t.id) }
                                .onSuccess { detail = it; refreshGroup() }
                                .onFailure { error = it.message }
                        }
                    }
                },
                {
                    task?.let { t ->
                        scope.launch {
                            runCatching { api.todoAcceptTask(t.id) }
                                .onSuccess { detail = it; refreshGroup() }
                                .onFailure { error = it.message }
                        }
                    }
                },
                {
                    task?.let { t ->
                        scope.launch {
                            runCatching { api.todoRejectTask(t.id) }
                                .onSuccess { detail = it; refreshGroup() }
                                .onFailure { error = it.message }
                        }
                    }
                },
                {
                    task?.let { t ->
                        scope.launch {
                            // Unlike the other actions, the sheet keeps its current response here;
                            // only the group is reloaded.
                            runCatching { api.todoClaimTask(t.id) }
                                .onSuccess { refreshGroup() }
                                .onFailure { error = it.message }
                        }
                    }
                },
                {
                    task?.let { t ->
                        scope.launch {
                            runCatching { api.todoDeleteTask(t.id) }
                                .onSuccess { detail = null; refreshGroup() }
                                .onFailure { error = it.message }
                        }
                    }
                },
            )
        }
        // Composed after every other dialog, so the message shows above any open form or sheet.
        // Every failed call above funnels into this state.
        error?.let { msg ->
            AlertDialog(
                onDismissRequest = { error = null },
                confirmButton = { TextButton(onClick = { error = null }) { Text(strings.close) } },
                text = { Text(msg) },
            )
        }
    }
}
