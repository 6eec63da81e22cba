/*
 * Renders the to-do group screens: a scrolling list of groups with buttons for a new group and for
 * requests, and a dialog that creates or edits one group. The list pane keeps no state; it reads
 * palette and strings from composition locals and passes every tap back through its callbacks. The
 * dialog keeps its name, power flag and period as local state and hands them to onSave only when
 * confirmed. Group icons are drawn here as vector paths rather than loaded from resources.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.ui.components.EmojiPicker
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.theme.LocalPalette

/** Group list with request/create entries. */
@Composable
fun TodoModulePane(
    groups: List<TodoGroupDto>,
    busy: Boolean,
    onOpen: (TodoGroupDto) -> Unit,
    onRequests: () -> Unit,
    onNewGroup: () -> Unit,
) {
    val palette = LocalPalette.current
    val strings = LocalStrings.current
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The placeholder appears only while loading with nothing to show yet. A busy refresh over
        // existing groups shows no indicator, and an empty idle list shows only the button row.
        if (busy && groups.isEmpty()) item { Text("…", color = palette.mutedForeground) }
        items(groups) { group ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(palette.surface, RoundedCornerShape(12.dp))
                    .clickable { onOpen(group) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The icon shape depends on the personal flag, and its colour on the blocked flag,
                // so a blocked personal group shows a single dot in the destructive colour.
                Icon(
                    imageVector = phosphorIcon(if (group.personal) "user" else "users", 20.dp),
                    contentDescription = null,
                    tint = if (group.isBlocked) palette.destructive else palette.accent,
                    modifier = Modifier.size(20.dp),
                )
                // Weight 1 gives the text column the rest of the row, so a long name is cut off
                // with an ellipsis on one line.
                Column(Modifier.weight(1f)) {
                    Text(
                        group.displayName(strings.todoPersonal),
                        color = palette.foreground,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // For a blocked group the member count is replaced by the blocked notice, so
                    // its count is never shown.
                    val label = if (group.isBlocked) "${strings.blocked} · ${strings.errorBlocked}"
                    else memberLabel(group.memberCount, strings.todoMemberCountOne, strings.todoMemberCount)
                    Text(label, color = palette.mutedForeground, fontSize = 11.sp)
                }
            }
        }
        // This row is added after the groups in every state, so the create and request actions
        // stay reachable even when the list is empty.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = onNewGroup, modifier = Modifier.weight(1f)) { Text(strings.todoNewGroup) }
                TextButton(onClick = onRequests) { Text(strings.todoRequests, color = palette.accent) }
            }
        }
    }
}

/**
 * Only a count of exactly 1 picks the singular template; 0 and negatives take the plural. Every
 * "{count}" in the template is replaced. For example, 3 with "{count} members" gives "3 members",
 * and a template without the placeholder comes back unchanged.
 */
private fun memberLabel(count: Int, singular: String, plural: String): String {
    val noun = if (count == 1) singular else plural
    return noun.replace("{count}", count.toString())
}

/** Placeholder art for the "user" / "users" icons: one solid dot, or two joined dots. */
private fun phosphorIcon(name: String, size: Dp): ImageVector {
    // Centres are x positions in a 24×24 viewport with y at 12. Each circle has radius 6 and is
    // drawn as two half arcs from x−6 to x+6 and back. With centres 8 and 16 the circles span 2–14
    // and 10–22 and overlap between 10 and 14. Any name other than "users" gives one circle
    // spanning 6–18.
    val centers = if (name == "users") listOf(8f, 16f) else listOf(12f)
    val path = PathBuilder().apply {
        for (x in centers) { moveTo(x - 6f, 12f); arcToRelative(6f, 6f, 0f, true, true, 12f, 0f); arcToRelative(6f, 6f, 0f, true, true, -12f, 0f); close() }
    }
    // The 24-unit viewport is scaled to the requested size. The black fill is recoloured by the
    // Icon tint at the call site.
    return ImageVector.Builder(name, size, size, 24f, 24f).addPath(path.nodes, fill = SolidColor(Color.Black)).build()
}

/** Create (`existing == null`) or edit form for a group. */
@Composable
fun TodoGroupFormDialog(
    existing: TodoGroupDto? = null,
    onDismiss: () -> Unit,
    onSave: (name: String, powerEnabled: Boolean, powerPeriod: String) -> Unit,
) {
    val palette = LocalPalette.current
    val strings = LocalStrings.current
    // remember has no key, so these three fields are seeded from existing only when the dialog
    // first composes. A new existing passed later does not reset them. A new group starts empty,
    // with power off and the period at "infinite".
    val name = remember { mutableStateOf(TextFieldValue(existing?.name ?: "")) }
    val powerOn = remember { mutableStateOf(existing?.powerEnabled ?: false) }
    val period = remember { mutableStateOf(existing?.powerPeriod ?: "infinite") }
    // Confirming only calls onSave, so the caller must also close the dialog. The button stays
    // disabled while the name is blank. The name is trimmed, and the period is forced to
    // "infinite" whenever power is off, which drops any period picked before switching power off.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = name.value.text.isNotBlank(),
                onClick = { onSave(name.value.text.trim(), powerOn.value, if (powerOn.value) period.value else "infinite") },
            ) { Text(strings.save) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.cancel) } },
        title = { Text(if (existing == null) strings.todoNewGroup else strings.todoSettings) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name.value, onValueChange = { name.value = it }, singleLine = true,
                    label = { Text(strings.todoGroupName) }, keyboardOptions = KeyboardOptions.Default,
                )
                // Each emoji picked is passed to insertAtSelection with the current field value,
                // and the result becomes the new field value.
                EmojiPicker { token -> name.value = insertAtSelection(name.value, token) }
                // When editing a personal group the power controls are hidden. Saving still sends
                // the group's stored power flag and period unchanged.
                if (existing == null || !existing.personal) {
                    TodoSectionLabel(strings.todoPower)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TodoPill(strings.todoNoPower, !powerOn.value) { powerOn.value = false }
                        TodoPill("⚡", powerOn.value) { powerOn.value = true }
                    }
                    if (powerOn.value) {
                        TodoSectionLabel(strings.todoPeriod)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The left-hand keys are what onSave receives, and the labels are only
                            // for display. A stored period that matches none of these keys leaves
                            // every pill unselected, but it is still saved unless another pill is
                            // chosen.
                            listOf(
                                "infinite" to strings.todoInfinite, "weekly" to strings.todoWeekly,
                                "monthly" to strings.todoMonthly, "yearly" to strings.todoYearly,
                            ).forEach { (key, label) ->
                                TodoPill(label, period.value == key) { period.value = key }
                            }
                        }
                    }
                } else {
                    Text(strings.todoPersonal, color = palette.mutedForeground, fontSize = 11.sp)
                }
            }
        },
    )
}
