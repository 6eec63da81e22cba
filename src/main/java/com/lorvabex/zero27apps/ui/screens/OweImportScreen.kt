/*
 * Lets a user pick a CSV with the system content picker, get a server preview of what it would
 * import, match each unresolved name to a group member, an account or a new fictitious member, and
 * then confirm. All screen state lives in remembered Compose states. The picker callback hands
 * those states to previewOweImport, and the confirm button hands them to commitOweImport. Choices
 * made in the mapping sheet go through chooseImportMapping, which keeps each name in at most one
 * of the two maps. They also clear commitKey, so the next confirm sends a new key.
 */
package com.lorvabex.zero27apps.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.OweImportNewMember
import com.lorvabex.zero27apps.data.OweImportPreviewDto
import com.lorvabex.zero27apps.data.OweImportResultDto
import com.lorvabex.zero27apps.data.OweMappingOptionDto
import com.lorvabex.zero27apps.ui.components.AppFormSheet
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.theme.LocalPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.Normalizer
import java.util.UUID

/**
 * The cap is 2,097,152 bytes, and a file of exactly that size is still accepted.
 */
private const val MAX_CSV_BYTES = 2 * 1024 * 1024 // 2 MB

/**
 * Reads the picked file as text on an IO dispatcher, capped at [MAX_CSV_BYTES].
 * Returns "" when the file is larger than the cap and null when it cannot be read.
 */
internal suspend fun readCsv(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    runCatching {
        // If openInputStream returns null, use is skipped and the result is null. Any exception is
        // turned into null by runCatching, so the caller shows fileError.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            val buffer = ByteArray(MAX_CSV_BYTES + 1)
            // The buffer is one byte larger than the cap, so an oversize file shows up as read
            // reaching 2,097,153 without reading the whole stream.
            var read = 0
            // A single read may return fewer bytes than asked, so the loop keeps filling from
            // offset read until the buffer is full or the stream ends.
            while (read < buffer.size) {
                val n = stream.read(buffer, read, buffer.size - read)
                // A return of -1 means end of stream. Because read < buffer.size here, the
                // requested length is never zero, so a zero return is not expected from a normal
                // stream.
                if (n <= 0) break
                read += n
            }
            // The bytes are decoded as UTF-8 whatever the file's real encoding. An empty string
            // signals an oversize file, which the caller can tell apart from null (unreadable).
            if (read > MAX_CSV_BYTES) "" else String(buffer, 0, read, Charsets.UTF_8)
        }
    }.getOrNull()
}

/**
 * Imports an OWE summary CSV into the group: pick file → preview
 * → resolve identities (map to member / account / fictitious) → confirm.
 */
@Composable
fun OweImportScreen(api: ApiClient, groupId: String, onClose: () -> Unit) {
    val palette = LocalPalette.current
    val strings = LocalStrings.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // This holds the raw CSV text that is resent on confirm. The confirm handler returns early
    // while it is null.
    val csvText = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<OweImportPreviewDto?>(null) }
    val options = remember { mutableStateOf<List<OweMappingOptionDto>>(emptyList()) }
    // name → memberId of an existing group member.
    val mapping = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // name → fictitious member to create at import.
    val pending = remember { mutableStateOf<Map<String, OweImportNewMember>>(emptyMap()) }
    // Unresolved name currently being resolved (opens the picker sheet).
    val mappingTarget = remember { mutableStateOf<String?>(null) }
    // The checkbox for this flag appears only when the preview reports duplicates, and in that
    // case import stays disabled until it is checked.
    val importDuplicates = remember { mutableStateOf(false) }
    // Once this is non-null the screen shows only the result summary and a Done button.
    val importResult = remember { mutableStateOf<OweImportResultDto?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // While true, the header shows a spinner and the confirm button is disabled. It is set before
    // either coroutine is launched and passed into both helpers.
    val importing = remember { mutableStateOf(false) }
    // Key for the confirm request; assigned once and reused across taps until the
    // mapping changes.
    val commitKey = remember { mutableStateOf<String?>(null) }

    // GetContent returns a null uri when the user backs out of the picker, and the callback then
    // leaves every state unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The flag is set synchronously, before the coroutine starts, so a second confirm tap
        // cannot slip in during the gap.
        importing.value = true
        scope.launch {
            // Any message from an earlier preview or commit is cleared before the new preview
            // runs.
            errorMessage.value = null
            previewOweImport(
                context, uri, strings, errorMessage, importing, csvText, commitKey,
                api, groupId, preview, options,
            )
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.ArrowBack, strings.back, tint = palette.foreground)
            }
            Text(
                strings.importTitle,
                fontSize = 20.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            if (importing.value) CircularProgressIndicator(Modifier.padding(4.dp))
        }

        errorMessage.value?.let { Text(it, color = palette.destructive, fontSize = 12.sp) }

        // The result branch ends the column with return@Column, so the picker and preview are not
        // drawn after a finished import.
        val result = importResult.value
        if (result != null) {
            Summary(
                strings.importResult,
                listOf(
                    strings.created + ": ${result.created}",
                    strings.skipped + ": ${result.skippedDuplicates}",
                    strings.errorsLabel + ": ${result.errors}",
                    strings.categoriesLabel + ": ${result.categories}",
                ),
                palette.surface,
                palette.border,
                palette.mutedForeground,
            )
            Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text(strings.done) }
            return@Column
        }

        Button(onClick = { picker.launch("text/*") }, modifier = Modifier.fillMaxWidth()) {
            Text(strings.chooseCsv)
        }

        // Nothing below this point is drawn until a preview exists.
        val p = preview.value ?: return@Column

        Summary(
            strings.preview,
            listOf(
                strings.movements + ": ${p.movements}",
                strings.payments + ": ${p.payments}",
                strings.skipped + ": ${p.skipped}",
                strings.duplicates + ": ${p.duplicates}",
                strings.currencies + ": ${p.currencies.joinToString(", ")}",
            ),
            palette.surface,
            palette.border,
            palette.mutedForeground,
        )

        // The count covers every error but only the first three are listed; for example, 5 errors
        // show "5" and three lines.
        if (p.errors.isNotEmpty()) {
            Text(strings.errorsLabel + ": ${p.errors.size}", color = palette.destructive, fontSize = 12.sp)
            p.errors.take(3).forEach { e ->
                Text("· ${e.line}: ${e.message}", color = palette.destructive, fontSize = 11.sp)
            }
        }

        if (p.unresolved.isNotEmpty()) {
            Text(
                strings.mapIdentity.uppercase(),
                color = palette.mutedForeground, fontSize = 11.sp, letterSpacing = 1.sp,
            )
            p.unresolved.forEach { name ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // A name counts as resolved if it is in either map. Tapping a resolved name is
                    // not possible because its button is replaced by a check mark.
                    if (name in mapping.value || name in pending.value) {
                        Text("✓", color = palette.accent, fontSize = 14.sp)
                    } else {
                        TextButton(onClick = { mappingTarget.value = name }) { Text(strings.assign) }
                    }
                }
            }
        }

        if (p.duplicates > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(importDuplicates.value, { importDuplicates.value = it })
                Text(strings.importDuplicates, fontSize = 12.sp)
            }
        }

        // The check is true for an empty unresolved list, so a preview with no unknown names needs
        // no mapping.
        val unresolvedMapped = p.unresolved.all { it in mapping.value || it in pending.value }
        // Example: one currency, no errors, all names mapped and 2 duplicates gives canImport only
        // after the duplicates box is checked. Zero currencies also passes the size check.
        val canImport = p.currencies.size <= 1 && p.errors.isEmpty() && unresolvedMapped &&
            (p.duplicates == 0 || importDuplicates.value)

        // The conditions are checked in the same order as canImport, and only the first failing
        // one is shown. With two currencies and file errors, only multiCurrency appears. When
        // canImport is true, blocker is null.
        val blocker = when {
            p.currencies.size > 1 -> strings.multiCurrency
            p.errors.isNotEmpty() -> strings.fileError
            !unresolvedMapped -> strings.mapIdentity
            p.duplicates > 0 && !importDuplicates.value -> strings.importDuplicates
            else -> null
        }
        blocker?.let { Text(it, color = palette.mutedForeground, fontSize = 12.sp) }

        Button(
            enabled = canImport && !importing.value,
            onClick = {
                val text = csvText.value ?: return@Button
                importing.value = true
                val key = commitKey.value ?: UUID.randomUUID().toString().also { commitKey.value = it }
                scope.launch {
                    // The key passed here is the one fixed just before launch. Repeated taps with
                    // the same mapping send the same key, and any mapping change clears it so a
                    // new one is made.
                    commitOweImport(
                        api, groupId, text, key, mapping, pending, importDuplicates, commitKey,
                        importResult, strings, errorMessage, importing,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(strings.confirmImport) }
    }

    // Map-identity sheet for the currently selected unresolved name.
    mappingTarget.value?.let { name ->
        AppFormSheet(
            onDismissRequest = { mappingTarget.value = null },
            title = { Text("$name · ${strings.mapIdentity}") },
            content = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Candidates come from options in ranked order, so an exact normalized match
                    // is listed first.
                    ranked(name, options.value).forEach { opt ->
                        TextButton(
                            onClick = {
                                val (m, pend) = chooseImportMapping(name, opt, mapping.value, pending.value)
                                mapping.value = m
                                pending.value = pend
                                commitKey.value = null
                                mappingTarget.value = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Both sides are normalized, so "José" and "jose" get the check mark.
                            val mark = if (opt.displayName.normalizedName() == name.normalizedName()) "✓ " else ""
                            // Any kind other than "member" is labelled as an account.
                            val kind = if (opt.kind == "member") " · ${strings.inGroup}" else " · ${strings.account}"
                            Text(mark + opt.displayName + kind)
                        }
                    }
                    // A null option makes chooseImportMapping add a pending fictitious member
                    // whose display name is the CSV name itself and whose id is null.
                    TextButton(
                        onClick = {
                            val (m, pend) = chooseImportMapping(name, null, mapping.value, pending.value)
                            mapping.value = m
                            pending.value = pend
                            commitKey.value = null
                            mappingTarget.value = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(strings.createFictitious) }
                }
            },
            confirmButton = { },
            dismissButton = {
                TextButton(onClick = { mappingTarget.value = null }) { Text(strings.cancel) }
            },
        )
    }
}

/**
 * This draws a rounded card with an uppercased muted title and one plain text line per entry.
 */
@Composable
private fun Summary(title: String, lines: List<String>, surface: Color, border: Color, muted: Color) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(surface, RoundedCornerShape(16.dp))
            .border(1.dp, border, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title.uppercase(), color = muted, fontSize = 11.sp, letterSpacing = 1.sp)
        lines.forEach { Text(it, fontSize = 13.sp) }
    }
}

/**
 * A pure function that returns new maps and leaves its inputs unchanged. A "member" option maps
 * name to option.id and drops the name from pending. Any other option, or null, drops it from
 * mapping and stores OweImportNewMember(name, option.displayName or name, option.id or null). For
 * example, choosing account "Ana B" with id "a1" for "ana" gives pending["ana"] = ("ana", "Ana B",
 * "a1"). Either way a name ends up in exactly one map.
 */
fun chooseImportMapping(
    name: String,
    option: OweMappingOptionDto?,
    mapping: Map<String, String>,
    pending: Map<String, OweImportNewMember>,
): Pair<Map<String, String>, Map<String, OweImportNewMember>> =
    if (option?.kind == "member") {
        (mapping - name + (name to option.id)) to (pending - name)
    } else {
        (mapping - name) to
            (
                pending - name + (
                    name to OweImportNewMember(
                        name,
                        option?.displayName ?: name,
                        option?.id,
                    )
                )
                )
    }

/** Accent-insensitive, case-insensitive comparison key. */
private fun String.normalizedName(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").lowercase()

/** Ranks candidates: exact name match, then real members, then substring relation, then A→Z. */
private fun ranked(name: String, options: List<OweMappingOptionDto>): List<OweMappingOptionDto> {
    // The target is normalized once, not inside each comparator call.
    val wanted = name.normalizedName()
    // Boolean keys sort descending, so true comes first at each level. sortedWith is stable, and
    // the final key compares raw display names, so letter case affects the A→Z order.
    return options.sortedWith(
        compareByDescending<OweMappingOptionDto> { it.displayName.normalizedName() == wanted }
            .thenByDescending { it.kind == "member" }
            .thenByDescending {
                // The match works in either direction: "ana" relates to "anabel", and "anabel"
                // relates to "ana".
                val candidate = it.displayName.normalizedName()
                candidate.contains(wanted) || wanted.contains(candidate)
            }
            .thenBy { it.displayName },
    )
}
