package com.lorvabex.zero27apps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvabex.zero27apps.data.TodoCandidateDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoTaskDto
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.theme.LocalPalette

import java.time.LocalDate

/**
 * Contenido del panel de un grupo: pills pendientes/hechas + "⚡ temporada",
 * lista de tareas y un botón "+ nueva tarea".
 */
@Composable
fun TodoGroupPane(
    group: TodoGroupDto?,
    tasks: List<TodoTaskDto>,
    onlyDone: Boolean,
    userId: String?,
    onToggleDone: () -> Unit,
    onNewTask: () -> Unit,
    onPower: () -> Unit,
    onOpenTask: (String) -> Unit,
    onClaim: (TodoTaskDto) -> Unit,
    onRelease: (TodoTaskDto) -> Unit,
    onComplete: (TodoTaskDto) -> Unit,
    onRequest: (TodoTaskDto) -> Unit,
) {
    val p = LocalPalette.current
    val s = LocalStrings.current
    // The list shows only done tasks when onlyDone is true and only open tasks otherwise, while
    // both pill counts below read the unfiltered tasks list.
    val filtered = tasks.filter { if (onlyDone) it.done else !it.done }
    // ISO yyyy-MM-dd text in the system default zone, recomputed on each recomposition; the
    // overdue test compares it with dueOn as strings, which orders correctly only when dueOn uses
    // the same zero-padded format.
    val today = LocalDate.now().toString()

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Pills + ⚡
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pill calls onToggleDone only when it is not already the selected one, so
            // tapping the active pill does nothing and the callback always switches state.
            TodoPill("${s.todoPending} ${tasks.count { !it.done }}", !onlyDone) { if (onlyDone) onToggleDone() }
            TodoPill("${s.todoDone} ${tasks.count { it.done }}", onlyDone) { if (!onlyDone) onToggleDone() }
            // A null group, or one with power disabled, hides the season pill.
            if (group?.powerEnabled == true) {
                TodoPill("⚡ ${s.todoSeason}", false) { onPower() }
            }
        }
        Spacer(Modifier.height(8.dp))

        // Listado de tareas
        LazyColumn(
            Modifier.weight(1f).padding(horizontal = 16.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // On an empty filter this single message item is added and the items call below adds
            // nothing.
            if (filtered.isEmpty()) item {
                Text(s.todoEmpty, color = p.mutedForeground, fontSize = 13.sp, modifier = Modifier.padding(8.dp))
            }
            items(filtered) { task ->
                TodoTaskCard(
                    task = task,
                    userId = userId,
                    overdue = !task.done && task.dueOn != null && task.dueOn < today,
                    onOpen = { onOpenTask(task.id) },
                    onClaim = { onClaim(task) },
                    onRelease = { onRelease(task) },
                    onComplete = { onComplete(task) },
                    onRequest = { onRequest(task) },
                )
            }
        }

        // The button sits outside the LazyColumn, and the list's weight(1f) gives the list the
        // remaining height, so the button stays at the bottom.
        Button(
            onClick = onNewTask,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) { Text(s.todoNewTask) }
    }
}

@Composable
private fun TodoTaskCard(
    task: TodoTaskDto,
    userId: String?,
    overdue: Boolean,
    onOpen: () -> Unit,
    onClaim: () -> Unit,
    onRelease: () -> Unit,
    onComplete: () -> Unit,
    onRequest: () -> Unit,
) {
    val p = LocalPalette.current
    val s = LocalStrings.current
    Column(
        Modifier
            .fillMaxWidth()
            .background(p.surface, RoundedCornerShape(14.dp))
            .border(1.dp, p.border, RoundedCornerShape(14.dp))
            .clickable(onClick = onOpen)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(task.title, color = p.foreground, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            if (task.power != null) TodoTag("⚡ ${task.power}", p.accent)
            task.dueOn?.let { TodoTag(it, if (overdue) p.destructive else p.mutedForeground) }
            if (task.periodic) TodoTag("↻ ${task.recurrence}", p.mutedForeground)
            // The checks run in order, so a free task is labelled free even if its assignee
            // matches the user; otherwise the {name} placeholder is replaced with the holder's
            // name, and the group label is the fallback when no name is set.
            TodoTag(
                when {
                    task.free -> s.todoFree
                    userId == task.assigneeId -> s.todoMine
                    task.assigneeName.isNotBlank() -> s.todoHeldBy.replace("{name}", task.assigneeName)
                    else -> s.todoGroup
                },
                p.mutedForeground,
            )
        }
        // Done tasks show tags only, with no action row.
        if (!task.done) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The buttons follow the same tests as the label. Example: free false, assigneeId
                // "u2", userId "u1" gives only the ask-for-it button. If userId equals assigneeId,
                // the user gets complete and release. A free task whose assignee also matches the
                // user gets take plus complete and release.
                if (task.free) TodoAction(s.todoTake) { onClaim() }
                if (userId == task.assigneeId) {
                    TodoAction(s.todoComplete) { onComplete() }
                    TodoAction(s.todoReleaseIt) { onRelease() }
                }
                if (!task.free && userId != task.assigneeId) {
                    TodoAction(s.todoAskForIt) { onRequest() }
                }
            }
        }
    }
}

/** Diálogo de ajustes de grupo: miembros (quitar y agregar con picker,
 *  solo el owner), poder, y borrar grupo. */
@Composable
fun TodoGroupSettingsDialog(
    group: TodoGroupDto,
    members: List<TodoMemberDto>,
    candidates: List<TodoCandidateDto>,
    candidatesDenied: Boolean,
    canPick: Boolean,
    isOwner: Boolean,
    onDismiss: () -> Unit,
    onLoadCandidates: () -> Unit,
    onAddMember: (String) -> Unit,
    onRemoveMember: (String) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val p = LocalPalette.current
    val s = LocalStrings.current
    // Both flags live in this dialog's composition and start false again whenever the dialog is
    // shown anew.
    var showCandidates by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Candidates already in the group are removed by matching the candidate id against each
    // member's userId.
    val memberIds = members.map { it.userId }.toSet()
    val available = candidates.filter { it.id !in memberIds }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(group.name) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                TodoSectionLabel(s.todoPower)
                Text(
                    if (group.powerEnabled) "⚡ ${group.powerPeriod}" else s.todoNoPower,
                    color = p.foreground, fontSize = 13.sp,
                )

                TodoSectionLabel(s.todoMembers)
                for (m in members) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A blank display name falls back to the first eight characters of the
                        // user id.
                        Text(
                            m.displayName.ifBlank { m.userId.take(8) },
                            color = p.foreground, fontSize = 13.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // The owner's row always shows the star and never a remove button; other
                        // members get remove only when the viewer is the owner.
                        if (m.role == "owner") {
                            TodoTag("★", p.accent)
                        } else if (isOwner) {
                            TodoAction(s.todoRemove) { onRemoveMember(m.userId) }
                        }
                    }
                }

                // The picker lists at most 12 of the available candidates and appears only for the
                // owner after the add button is pressed.
                if (showCandidates && isOwner) {
                    val shown = available.take(12)
                    // With no one to show, the hint depends on canPick: the plain empty text if
                    // picking is allowed, else the admin hint.
                    if (shown.isEmpty()) {
                        Text(
                            if (canPick) s.todoEmpty else s.todoAddMemberAdminHint,
                            color = p.mutedForeground, fontSize = 11.5.sp,
                        )
                    }
                    for (c in shown) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onAddMember(c.id); showCandidates = false }
                                .padding(vertical = 5.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("＋", color = p.accent, fontSize = 13.sp)
                            Text(
                                c.displayName.ifBlank { c.id.take(8) },
                                color = p.foreground, fontSize = 13.sp,
                                modifier = Modifier.padding(start = 8.dp),
                            )
                        }
                    }
                } else if (isOwner) {
                    // This opens the picker and asks the caller to load candidates; they arrive
                    // through the candidates parameter on a later recomposition, and until then
                    // the picker shows its empty text.
                    TextButton(onClick = { showCandidates = true; onLoadCandidates() }) {
                        Text(s.todoAddMember, color = p.accent, fontSize = 12.sp)
                    }
                }

                if (isOwner) {
                    // Deleting takes two taps: the first shows the warning text, and only the
                    // second calls onDelete, while cancel hides the warning again.
                    if (confirmDelete) {
                        Text(s.todoDeleteGroupConfirm, color = p.destructive, fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            TodoAction(s.todoDelete) { onDelete() }
                            TodoAction(s.cancel) { confirmDelete = false }
                        }
                    } else {
                        TextButton(onClick = { confirmDelete = true }) {
                            Text(s.todoDelete, color = p.destructive, fontSize = 12.sp)
                        }
                    }
                }

                // When the owner cannot pick members, this admin hint stays at the bottom even
                // while the picker is closed.
                if (isOwner && !canPick) {
                    Text(s.todoAddMemberAdminHint, color = p.mutedForeground, fontSize = 10.5.sp)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(s.close) } },
        dismissButton = if (isOwner) ({
            TextButton(onClick = onEdit) { Text(s.edit) }
        }) else null,
    )
}
