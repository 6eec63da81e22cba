/*
 * Two Compose dialogs for to-do tasks: one collects a new task and hands it to onCreate with a
 * group id, the other shows an existing task and can switch into an editor. Each keeps its form
 * values in remembered Compose state and builds a request body only when the confirm button is
 * pressed. Fields that depend on others are filtered at that point: power is dropped where the
 * group or caller disables it, and the due date is dropped for repeating tasks. The detail sheet
 * never changes the task itself; it reports claim, release, complete, reopen, request, delete and
 * save through callbacks, and its view shows only what the caller passes in detail.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvabex.zero27apps.data.TodoCategoryDto
import com.lorvabex.zero27apps.data.TodoCreateTaskBody
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoMemberDto
import com.lorvabex.zero27apps.data.TodoTaskDetailResponse
import com.lorvabex.zero27apps.data.TodoUpdateTaskBody
import com.lorvabex.zero27apps.ui.components.EmojiPicker
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.theme.LocalPalette

/**
 * Builds the new-task dialog. A non-null target.group fixes the group and hides the chooser;
 * otherwise the user picks from groups, starting at the first one. With no fixed group and an
 * empty list, selectedGroup stays null and Save stays disabled. The member list is only offered,
 * and an assignee only sent, for the fixed group. Pressing Save only calls onCreate, so the dialog
 * stays on screen until the caller stops showing it.
 */
@Composable
fun TodoTaskFormDialog(
    groups: List<TodoGroupDto>,
    categories: List<TodoCategoryDto>,
    target: TodoTaskFormTarget,
    members: List<TodoMemberDto>,
    userId: String?,
    onDismiss: () -> Unit,
    onCreate: (String, TodoCreateTaskBody) -> Unit,
) {
    val p = LocalPalette.current
    val strings = LocalStrings.current
    // Held as a TextFieldValue rather than a String so the cursor and selection are kept along
    // with the text, which lets the emoji picker insert at the current position.
    var title by remember { mutableStateOf(TextFieldValue("")) }
    var notes by remember { mutableStateOf("") }
    var categoryId by remember { mutableStateOf<String?>(null) }
    var power by remember { mutableStateOf<Int?>(null) }
    var due by remember { mutableStateOf("") }
    // Holds one of the keys "none", "weekly", "monthly" or "yearly", and is sent unchanged as
    // recurrence; "none" means a one-off task.
    var repeat by remember { mutableStateOf("none") }
    // Sent as keepAssignee whatever the repeat choice. Its toggle only appears while repeating,
    // and switching back to "none" does not reset it.
    var keepHolder by remember { mutableStateOf(false) }
    var assignee by remember { mutableStateOf<String?>(null) }
    // remember has no key, so the starting group is chosen once. Later changes to target or groups
    // do not reselect while the dialog stays in composition.
    var selectedGroup by remember { mutableStateOf(target.group ?: groups.firstOrNull()) }

    // Recomputed on every recomposition, so the due field and the keep-holder toggle swap as soon
    // as repeat changes.
    val hasRepeat = repeat != "none"

    // Save builds the body as follows. The title is trimmed, and blank notes or a blank due date
    // become null. The due date is sent only for one-off tasks: with repeat "weekly" and due
    // "abc", dueOn is null. Power is sent only if the chosen group has powerEnabled. The assignee
    // is sent only when the chosen group's id equals target.group's id, so with no fixed group
    // assigneeId is always null.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = title.text.isNotBlank() && selectedGroup != null,
                onClick = {
                    val g = selectedGroup ?: return@TextButton
                    onCreate(
                        g.id,
                        TodoCreateTaskBody(
                            title = title.text.trim(),
                            notes = notes.trim().ifBlank { null },
                            categoryId = categoryId,
                            // Power is only sent for groups that use it.
                            power = if (g.powerEnabled) power else null,
                            assigneeId = if (g.id == target.group?.id) assignee else null,
                            dueOn = if (!hasRepeat) due.trim().ifBlank { null } else null,
                            recurrence = repeat,
                            keepAssignee = keepHolder,
                        ),
                    )
                },
            ) { Text(strings.save) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.cancel) } },
        title = { Text(strings.todoNewTask) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The group chooser appears only when no group is fixed by the target, with one
                // full-width row per group.
                if (target.group == null) {
                    TodoSectionLabel(strings.todoGroup)
                    groups.forEach { g ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Selection is compared by id, so a group object that is equal by id
                            // but a different instance still shows as selected.
                            TodoPill(g.name, selectedGroup?.id == g.id) { selectedGroup = g }
                        }
                    }
                }
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(strings.todoTitle) },
                    singleLine = true,
                )
                // Each picked emoji goes into the title through insertAtSelection, which updates
                // the same state the title field edits.
                EmojiPicker(onPick = { e -> title = insertAtSelection(title, e) })
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { Text(strings.todoNotes) },
                )
                // The category section is hidden entirely when there are no categories, and
                // categoryId then stays null.
                if (categories.isNotEmpty()) {
                    TodoSectionLabel(strings.todoCategory)
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Only the first six categories are offered, so a later category cannot be
                        // picked in this dialog.
                        categories.take(6).forEach { c ->
                            TodoPill("${c.emoji} ${c.name}", categoryId == c.id) {
                                // Choosing the selected category again clears it back to null,
                                // which is sent as no category.
                                categoryId = if (categoryId == c.id) null else c.id
                            }
                        }
                    }
                }
                // Shown only for a fixed group with at least two members; with a single member
                // there is nothing to choose.
                if (target.group != null && members.size > 1) {
                    // Reuses the "held by" template with its {name} placeholder removed and the
                    // result trimmed, giving a bare label for the section.
                    TodoSectionLabel(strings.todoHeldBy.replace("{name}", "").trim())
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The "free" pill stands for a null assignee and is selected whenever no
                        // member is chosen.
                        TodoPill(strings.todoFree, assignee == null) { assignee = null }
                        members.forEach { m ->
                            TodoPill(
                                label = if (m.userId == userId) strings.todoMine else m.displayName,
                                selected = assignee == m.userId,
                            ) { assignee = m.userId }
                        }
                    }
                }
                // Power pills only exist in groups that use power.
                if (selectedGroup?.powerEnabled == true) {
                    // Offers power values 1 to 5. Choosing the current value again clears it. A
                    // value chosen under one group stays in state after switching groups, but is
                    // sent only if the final group has powerEnabled.
                    TodoSectionLabel(strings.todoPower)
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        (1..5).forEach { n ->
                            TodoPill("$n ⚡", power == n) { power = if (power == n) null else n }
                        }
                    }
                }
                // The repeat choice is always shown and always has exactly one of the four keys
                // selected.
                TodoSectionLabel(strings.todoRepeats)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair maps the key that is sent to the localized label that is
                    // displayed; "none" is shown with the "never" label.
                    listOf(
                        "none" to strings.todoNever,
                        "weekly" to strings.todoWeekly,
                        "monthly" to strings.todoMonthly,
                        "yearly" to strings.todoYearly,
                    ).forEach { (k, label) ->
                        TodoPill(label, repeat == k) { repeat = k }
                    }
                }
                // While repeating, the keep-holder toggle replaces the due field. Any due text
                // typed earlier stays in state but is not sent.
                if (hasRepeat) {
                    TodoPill(strings.todoKeepHolder, keepHolder) { keepHolder = !keepHolder }
                } else {
                    // The due date is free text with no parsing or validation here; it is only
                    // trimmed when sent.
                    OutlinedTextField(
                        value = due,
                        onValueChange = { due = it },
                        label = { Text(strings.todoDueDate) },
                        placeholder = { Text("2026-07-01") },
                        singleLine = true,
                    )
                }
            }
        },
    )
}


/**
 * Builds the task detail dialog. canEdit gates both the edit toggle and deletion, and only while
 * the task is not done. powerEnabled gates power editing and whether power is sent on save. View
 * mode shows tags, notes, action buttons chosen by the task's state and the user, and the
 * occurrence history.
 */
@Composable
fun TodoTaskDetailSheet(
    detail: TodoTaskDetailResponse,
    userId: String?,
    canEdit: Boolean,
    categories: List<TodoCategoryDto>,
    powerEnabled: Boolean,
    onDismiss: () -> Unit,
    onSave: (TodoUpdateTaskBody) -> Unit,
    onClaim: () -> Unit,
    onRelease: () -> Unit,
    onComplete: () -> Unit,
    onReopen: () -> Unit,
    onRequest: () -> Unit,
    onDelete: () -> Unit,
) {
    val p = LocalPalette.current
    val strings = LocalStrings.current
    // With no task in detail, nothing is drawn and onDismiss is never called.
    val task = detail.task ?: return

    // Editor state, seeded from the task; resets when a different task opens.
    var editing by remember { mutableStateOf(false) }
    // Neither this nor editing is keyed by task.id, so a pending delete confirmation or an open
    // editor carries over when a different task is shown in the same composition.
    var confirmDelete by remember { mutableStateOf(false) }
    // Keyed by task.id: a new task id reseeds the field, while a refreshed detail for the same id
    // keeps what the user typed. Cancel only leaves edit mode, so edited values reappear on the
    // next Edit until the task id changes.
    var title by remember(task.id) { mutableStateOf(TextFieldValue(task.title)) }
    var notes by remember(task.id) { mutableStateOf(task.notes ?: "") }
    var categoryId by remember(task.id) { mutableStateOf(task.categoryId) }
    var power by remember(task.id) { mutableStateOf(task.power) }
    var due by remember(task.id) { mutableStateOf(task.dueOn ?: "") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // As in the new-task form, Save needs a non-blank title.
            TextButton(enabled = !editing || title.text.isNotBlank(), onClick = {
                if (editing) {
                    // Mirrors the create body. The title is trimmed, and blank notes or a blank
                    // due date become null. Power is kept only when powerEnabled, and the due date
                    // is always null for periodic tasks.
                    onSave(
                        TodoUpdateTaskBody(
                            title = title.text.trim(),
                            notes = notes.trim().ifBlank { null },
                            categoryId = categoryId,
                            power = if (powerEnabled) power else null,
                            dueOn = if (!task.periodic) due.trim().ifBlank { null } else null,
                        ),
                    )
                    // Edit mode is left right after onSave is called, without waiting for a
                    // result. The view then shows the task from detail, which only changes when
                    // the caller passes new detail.
                    editing = false
                } else {
                    // Outside edit mode the confirm button reads Close and just dismisses.
                    onDismiss()
                }
            }) { Text(if (editing) strings.save else strings.close) }
        },
        // Only editors of open tasks get the edit toggle.
        dismissButton = if (canEdit && !task.done) {
            {
                // The same button switches between Edit and Cancel. Cancelling discards nothing,
                // because the field state stays seeded for this task id.
                TextButton(onClick = { editing = !editing }) {
                    Text(if (editing) strings.cancel else strings.edit)
                }
            }
        } else {
            // Without a dismiss button, non-editors and done tasks see only Close.
            null
        },
        title = { Text(if (editing) strings.edit else task.title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The editor offers title, notes, category, power and due date. Assignee and
                // recurrence are not editable here and are not part of the update body.
                if (editing) {
                    OutlinedTextField(
                        value = title,
                        onValueChange = { title = it },
                        label = { Text(strings.todoTitle) },
                        singleLine = true,
                    )
                    EmojiPicker(onPick = { e -> title = insertAtSelection(title, e) })
                    OutlinedTextField(
                        value = notes,
                        onValueChange = { notes = it },
                        label = { Text(strings.todoNotes) },
                    )
                    // Same rules as the create form: the section is hidden with no categories,
                    // only the first six are offered, and choosing the selected one again clears
                    // it.
                    if (categories.isNotEmpty()) {
                        TodoSectionLabel(strings.todoCategory)
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            categories.take(6).forEach { c ->
                                TodoPill("${c.emoji} ${c.name}", categoryId == c.id) {
                                    categoryId = if (categoryId == c.id) null else c.id
                                }
                            }
                        }
                    }
                    // Power pills follow the caller's flag rather than anything stored on the
                    // task.
                    if (powerEnabled) {
                        TodoSectionLabel(strings.todoPower)
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            (1..5).forEach { n ->
                                TodoPill("$n ⚡", power == n) {
                                    // Choosing the current power value again clears it to null.
                                    power = if (power == n) null else n
                                }
                            }
                        }
                    }
                    // Periodic tasks get no due field, matching the null dueOn sent for them.
                    if (!task.periodic) {
                        OutlinedTextField(
                            value = due,
                            onValueChange = { due = it },
                            label = { Text(strings.todoDueDate) },
                            placeholder = { Text("2026-07-01") },
                            singleLine = true,
                        )
                    }
                } else {
                    // Tag row: power and due date appear only when set, and the period range only
                    // for periodic tasks.
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        task.power?.let { TodoTag("⚡ $it", p.accent) }
                        task.dueOn?.let { TodoTag(it, p.mutedForeground) }
                        // Recurrence and the stored period range.
                        if (task.periodic) TodoTag(
                            "↻ ${task.recurrence} · ${task.periodStart} → ${task.periodEnd}",
                            p.mutedForeground,
                        )
                        // The holder tag is chosen in order. A free task shows "free". A task held
                        // by the current user shows "mine". A task held by someone with a
                        // non-blank name shows the template with that name. Anything else falls
                        // back to the group label. For example, free false with assigneeId equal
                        // to userId gives "mine".
                        TodoTag(
                            when {
                                task.free -> strings.todoFree
                                task.assigneeId == userId -> strings.todoMine
                                task.assigneeName.isNotBlank() -> strings.todoHeldBy.replace("{name}", task.assigneeName)
                                else -> strings.todoGroup
                            },
                            p.mutedForeground,
                        )
                    }
                    // Notes are shown only when present and not blank.
                    task.notes?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = p.foreground, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(2.dp))
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A done task offers only Reopen, and only to its holder. For an open
                        // task, a free one offers Take, the holder gets Complete and Release, and
                        // a task held by someone else offers Ask.
                        if (task.done) {
                            if (task.assigneeId == userId) {
                                TodoAction(strings.todoReopen, onReopen)
                            }
                        } else {
                            if (task.free) TodoAction(strings.todoTake, onClaim)
                            if (task.assigneeId == userId) {
                                TodoAction(strings.todoComplete, onComplete)
                                TodoAction(strings.todoReleaseIt, onRelease)
                            } else if (!task.free) {
                                TodoAction(strings.todoAskForIt, onRequest)
                            }
                        }
                    }
                    // Deletion takes two steps: the first button only arms confirmDelete, and
                    // onDelete is called only from the confirmation row.
                    if (canEdit && !task.done) {
                        // Deletion is confirmed inline.
                        if (confirmDelete) {
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(strings.todoDeleteTaskConfirm, color = p.destructive, fontSize = 11.5.sp)
                                // Calls onDelete without resetting confirmDelete; closing the
                                // dialog is left to the caller.
                                TodoAction(strings.todoDelete, onDelete)
                                TodoAction(strings.cancel) { confirmDelete = false }
                            }
                        } else {
                            TextButton(onClick = { confirmDelete = true }) {
                                Text(strings.todoDelete, color = p.destructive, fontSize = 12.sp)
                            }
                        }
                    }

                    // The history section is always shown, and an empty list gets a placeholder
                    // line instead of rows.
                    TodoSectionLabel(strings.todoHistory)
                    if (detail.occurrences.isEmpty()) {
                        Text(strings.todoHistoryEmpty, color = p.mutedForeground, fontSize = 11.5.sp)
                    }
                    // At most twelve occurrences are listed, in the order detail provides them.
                    detail.occurrences.take(12).forEach { o ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The period text takes the row's remaining width through weight,
                            // which pushes the outcome tag to the end.
                            Text(
                                "${o.periodStart} → ${o.periodEnd}",
                                modifier = Modifier.weight(1f),
                                color = p.mutedForeground,
                                fontSize = 11.sp,
                            )
                            // Only the exact outcome "done" counts as completed, with the
                            // completer's name and the accent colour. Any other value is shown as
                            // missed in the destructive colour.
                            val done = o.outcome == "done"
                            TodoTag(
                                if (done) "${strings.todoPeriodDone} · ${o.completedByName}" else strings.todoPeriodMissed,
                                if (done) p.accent else p.destructive,
                            )
                        }
                    }
                }
            }
        },
    )
}
