/*
 * Shows a form sheet where the user picks one instance URL from a list, adds a new one or asks to
 * remove one, and reports the choice only when the confirm button is pressed. The choice, the text
 * typed into the field, the invalid-URL flag and any removal awaiting confirmation are kept in
 * saveable local state. The caller's callbacks do the real work: onAdd checks and stores a URL,
 * onRemove deletes one, and onPick applies the choice. Removal always goes through a separate
 * alert dialog first.
 */
package com.lorvabex.zero27apps.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvabex.zero27apps.ui.components.AppAlertDialog
import com.lorvabex.zero27apps.ui.components.AppFormSheet
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.theme.LocalPalette

/**
 * Lets the user pick one of the known instances, add a new one by URL, or remove
 * instances other than the current one and the first known one.
 */
@Composable
fun InstancePickerDialog(
    known: List<String>,
    current: String,
    onAdd: (String) -> String?,
    onPick: (String) -> Unit,
    onRemove: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Taken from current only when first composed. rememberSaveable keeps it when the screen is
    // recreated, so a later change to current does not reset it.
    var selected by rememberSaveable { mutableStateOf(current) }
    var newUrl by rememberSaveable { mutableStateOf("") }
    // Set when onAdd rejects the typed URL. Any edit to the field clears it again.
    var urlInvalid by rememberSaveable { mutableStateOf(false) }
    // A non-null value is the URL waiting for the user to confirm removal. While it is set, the
    // alert dialog below is shown.
    var pendingRemoval by rememberSaveable { mutableStateOf<String?>(null) }
    val p = LocalPalette.current
    val strings = LocalStrings.current
    // With known = [a, b, c] and current = b, only c is removable. If known is empty, filter never
    // calls the lambda, so known.first() is never reached.
    val removable = known.filter { it != current && it != known.first() }

    // On confirm, the selection falls back to current if the removed URL was selected. Current is
    // never removable, so that fallback is never the URL just removed.
    pendingRemoval?.let { url ->
        AppAlertDialog(
            onDismissRequest = { pendingRemoval = null },
            title = { Text(strings.removeInstanceTitle) },
            text = { Text(strings.removeInstanceBody.replace("{instance}", url)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        onRemove(url)
                        pendingRemoval = null
                        if (selected == url) selected = current
                    },
                ) { Text(strings.remove) }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoval = null }) { Text(strings.cancel) }
            },
        )
    }

    // Dismissing the sheet calls onDismiss without onPick, so the local selection is dropped.
    AppFormSheet(
        onDismissRequest = onDismiss,
        title = { Text(strings.instance) },
        content = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Cap the list height so long instance lists scroll.
                Column(
                    modifier = Modifier
                        .heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The whole row and its radio button both set the same selection, so tapping
                    // either one picks that URL.
                    known.forEach { url ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(selected = url == selected, onClick = { selected = url })
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = url == selected,
                                onClick = { selected = url },
                            )
                            Text(
                                text = url,
                                color = p.foreground,
                                fontSize = 13.sp,
                                modifier = Modifier.weight(1f),
                            )
                            // Rows for current and the first known URL get no remove button.
                            if (url in removable) {
                                // This only records the URL, and the alert dialog then asks for
                                // confirmation before onRemove is called.
                                TextButton(onClick = { pendingRemoval = url }) {
                                    Text(strings.remove, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
                OutlinedTextField(
                    value = newUrl,
                    onValueChange = { newUrl = it; urlInvalid = false },
                    label = { Text(strings.newInstanceUrl) },
                    isError = urlInvalid,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The button is disabled while the field is blank. A non-null result from onAdd
                // becomes the selection, possibly in a form changed from the typed text, and the
                // field is cleared. A null result keeps the text and marks it invalid.
                Button(
                    enabled = newUrl.isNotBlank(),
                    onClick = {
                        val added = onAdd(newUrl)
                        if (added != null) { selected = added; newUrl = "" } else urlInvalid = true
                    },
                ) { Text(strings.add) }
                // The message goes away as soon as the user edits the field, because onValueChange
                // resets urlInvalid.
                if (urlInvalid) {
                    Text(strings.invalidUrl, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onPick(selected) }) { Text(strings.use) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(strings.cancel) }
        },
    )
}
