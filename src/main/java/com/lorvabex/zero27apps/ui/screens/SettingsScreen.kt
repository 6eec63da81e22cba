/*
 * Renders a scrollable settings screen entirely from caller-supplied state and hands every
 * persisting action (instance change, language, theme, update check or install, migration,
 * sign-out) to callbacks. Its own state is limited to three saveable flags for the instance
 * picker, changelog sheet and sign-out sheet, plus one open flag per dropdown. SettingsScreen
 * stacks cards inside a scrolling column and composes the picker and sheets outside that column
 * only while their flag is set. Language and theme go through SelectRow, which turns the stored
 * key into a label and passes it to Select, whose dropdown reports the chosen key back to the
 * callback. A new choice appears only once the caller recomposes with an updated user.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvabex.zero27apps.Changelog
import com.lorvabex.zero27apps.data.UserDto
import com.lorvabex.zero27apps.ui.InstancePickerDialog
import com.lorvabex.zero27apps.ui.UpdateState
import com.lorvabex.zero27apps.ui.components.AppSheet
import com.lorvabex.zero27apps.ui.components.BrandWordmark
import com.lorvabex.zero27apps.ui.components.PrivacyEye
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.theme.LocalPalette

/**
 * Each pair is a locale key and its display name. The key is what onLocale receives and what is
 * matched against user.locale. The name is shown exactly as written here, not translated through
 * LocalStrings.
 */
private val LOCALE_NAMES = listOf("en" to "English", "es" to "Español", "ca" to "Català", "it" to "Italiano", "fr" to "Français", "de" to "Deutsch", "pt" to "Português", "gl" to "Galego", "eu" to "Euskara")
/**
 * These are the theme keys offered in the dropdown. Their labels are built by themeLabel at render
 * time, so the labels follow the current strings, while onTheme receives the key itself.
 */
private val THEMES = listOf("system", "light", "dark")

/**
 * This screen persists nothing by itself. Every setting shown comes from a parameter, and every
 * change is reported through a callback, so what the screen displays after a selection depends on
 * the caller passing new values.
 */
@Composable
fun SettingsScreen(
    instance: String, knownInstances: List<String>, user: UserDto,
    onRememberInstance: (String) -> String?,
    onChangeInstance: (String) -> Boolean, onForgetInstance: (String) -> Unit,
    update: UpdateState,
    pushStatus: String? = null,
    onOpenNotifications: () -> Unit = {},
    lastCheckAt: Long? = null,
    onCheckUpdates: () -> Unit,
    onInstallUpdate: () -> Unit,
    onTheme: (String) -> Unit,
    onLocale: (String) -> Unit,
    onMigrate: () -> Unit,
    onSignOut: () -> Unit,
    clubRow: @Composable () -> Unit = {},
) {
    // Every color and string below is read from these composition locals, so a change of palette
    // or strings recolors and retranslates the whole screen on recomposition.
    val c = LocalPalette.current
    val t = LocalStrings.current
    // rememberSaveable keeps these flags across configuration changes such as rotation, so a
    // dialog or sheet that is open stays open.
    var showInstancePicker by rememberSaveable { mutableStateOf(false) }
    var showSignOut by rememberSaveable { mutableStateOf(false) }
    var showChangelog by rememberSaveable { mutableStateOf(false) }

    // onPick clears the flag before calling onChangeInstance, so the picker closes whatever
    // Boolean that call returns. onRemove goes straight to onForgetInstance and leaves the picker
    // open.
    if (showInstancePicker) {
        InstancePickerDialog(
            knownInstances, instance, onRememberInstance,
            onPick = { showInstancePicker = false; onChangeInstance(it) },
            onRemove = onForgetInstance,
            onDismiss = { showInstancePicker = false },
        )
    }

    // The padding comes after verticalScroll in the modifier chain, so it pads the scrolled
    // content rather than shrinking the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) takes the remaining width, which pushes PrivacyEye to the right edge.
            Text(t.settings, Modifier.weight(1f), fontSize = 26.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            PrivacyEye()
        }

        // Profile
        Row(
            Modifier
                .fillMaxWidth()
                .background(c.surface, RoundedCornerShape(16.dp))
                .border(1.dp, c.border, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(
                Modifier.size(44.dp).background(c.accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar letter is the first character, uppercased, so "ana" shows "A". An
                // empty display name gives an empty take(1), and ifEmpty then substitutes "?".
                Text(
                    user.displayName.take(1).uppercase().ifEmpty { "?" },
                    color = c.background, fontSize = 18.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                )
            }
            Column {
                Text(user.displayName, fontSize = 16.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                Text(user.role, color = c.mutedForeground, fontSize = 12.sp)
            }
        }

        // Instance (read-only + change)
        Row(
            Modifier
                .fillMaxWidth()
                .background(c.surface, RoundedCornerShape(16.dp))
                .border(1.dp, c.border, RoundedCornerShape(16.dp))
                .clickable { showInstancePicker = true }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole card is the click target and sets showInstancePicker. Because clickable
            // comes before padding in the chain, the padded area responds to taps too.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(t.instance, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(instance, color = c.mutedForeground, fontSize = 12.sp)
                Text(t.change, color = c.accent, fontSize = 13.sp)
            }
            Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null, tint = c.mutedForeground)
        }

        // Preferences — language + theme
        Column(
            Modifier
                .fillMaxWidth()
                .background(c.surface, RoundedCornerShape(16.dp))
                .border(1.dp, c.border, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The selection shown comes from user.locale. A pick only calls onLocale, so the label
            // changes only after the caller supplies an updated user.
            SelectRow(t.language, user.locale, LOCALE_NAMES, onLocale)
            // The option pairs are rebuilt on each composition, for example "dark" becomes
            // ("dark", t.themeDark).
            SelectRow(t.theme, user.theme, THEMES.map { it to themeLabel(it) }, onTheme)
        }

        // Club row slot
        clubRow()

        // App update
        Column(
            Modifier
                .fillMaxWidth()
                .background(c.surface, RoundedCornerShape(16.dp))
                .border(1.dp, c.border, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(t.version, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // This version text is a literal. The changelog sheet highlights the entry whose
            // version equals "0.22.4", so the two strings go together.
            Text("0.22.4 (2204)", color = c.mutedForeground, fontSize = 12.sp)
            when (update) {
                UpdateState.UpToDate -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(t.upToDate, color = c.mutedForeground, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // The recheck button shows only when no check has been recorded or the last
                    // one was more than 60,000 ms ago. For example, a check 30 s ago hides it and
                    // one 90 s ago shows it. The test runs only during composition, so the button
                    // does not appear on its own when the minute passes; something must recompose
                    // the screen.
                    if (lastCheckAt == null || (System.currentTimeMillis() - lastCheckAt) > 60_000) {
                        TextButton(onClick = onCheckUpdates) { Text(t.recheck, fontSize = 12.sp) }
                    }
                }
                is UpdateState.Available -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // The {version} placeholder is replaced by update.version, so "New {version}"
                    // with "1.2" reads "New 1.2".
                    Text(t.newVersion.replace("{version}", update.version), color = c.accent, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    Button(onClick = onInstallUpdate, shape = RoundedCornerShape(12.dp)) {
                        Text(t.updateInstall, fontSize = 12.sp)
                    }
                }
                UpdateState.Downloading -> Text(t.updateDownloading, color = c.mutedForeground, fontSize = 12.sp)
                UpdateState.Installing -> Text(t.updateInstalling, color = c.mutedForeground, fontSize = 12.sp)
                UpdateState.Checking -> Text(t.checking, color = c.mutedForeground, fontSize = 12.sp)
                // A failed state only shows the message in the destructive color. This card offers
                // no retry button for it; only None and a stale UpToDate offer onCheckUpdates.
                UpdateState.Failed -> Text(t.updateFailed, color = c.destructive, fontSize = 12.sp)
                UpdateState.None -> TextButton(onClick = onCheckUpdates) { Text(t.checkUpdates, fontSize = 12.sp) }
            }
        }

        // Notifications — opens the notifications screen
        Row(
            Modifier.fillMaxWidth()
                .background(c.surface, RoundedCornerShape(16.dp))
                .border(1.dp, c.border, RoundedCornerShape(16.dp))
                .clickable { onOpenNotifications() }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // osAllowed is whatever notificationsAllowed reports for this context at composition
            // time. Like the recheck timer, it does not refresh until the card recomposes.
            val ctx = LocalContext.current
            val osAllowed = notificationsAllowed(ctx)
            Column(Modifier.weight(1f)) {
                Text(t.notifications, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Push is registered but the OS blocks notifications: say so plainly
                // instead of only showing the activation state.
                val shown = if (pushStatus == "ok" && !osAllowed) t.notificationsPermissionBlocked
                    else pushStatusNote(pushStatus, t, t.notificationsHint)
                // warn is true for any status other than "ok", null included, or when osAllowed is
                // false. Only "ok" with osAllowed true is drawn muted. For example, "ok" with
                // osAllowed false shows the blocked text in the warning color.
                val warn = pushStatus != "ok" || !osAllowed
                Text(shown, color = if (warn) c.warning else c.mutedForeground, fontSize = 12.sp)
            }
            Icon(Icons.Filled.KeyboardArrowRight, null, tint = c.mutedForeground)
        }

        // Changelog entry
        Row(
            Modifier.fillMaxWidth()
                .background(c.surface, RoundedCornerShape(16.dp))
                .border(1.dp, c.border, RoundedCornerShape(16.dp))
                .clickable { showChangelog = true }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(t.changelog, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(t.changelogNote, color = c.mutedForeground, fontSize = 12.sp)
            }
            Text("›", color = c.mutedForeground, fontSize = 18.sp)
        }

        // Migration entry
        Row(
            Modifier.fillMaxWidth()
                .background(c.surface, RoundedCornerShape(16.dp))
                .border(1.dp, c.border, RoundedCornerShape(16.dp))
                .clickable { onMigrate() }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Tapping this card calls onMigrate immediately, with no confirmation step, unlike
            // sign-out.
            Column(Modifier.weight(1f)) {
                Text(t.migrationTitle, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(t.migrationSettingsNote, color = c.mutedForeground, fontSize = 12.sp)
            }
            Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null, tint = c.mutedForeground)
        }

        // Sign out
        Row(
            Modifier
                .fillMaxWidth()
                .background(c.surface, RoundedCornerShape(16.dp))
                .border(1.dp, c.border, RoundedCornerShape(16.dp))
                .clickable { showSignOut = true }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Tapping here only opens the confirmation sheet. onSignOut runs from that sheet's
            // destructive action.
            Icon(Icons.Filled.ExitToApp, contentDescription = null, tint = c.destructive)
            Text(t.signOut, color = c.destructive, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }

        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.Top) {
            BrandWordmark(18.dp)
        }
        Text(t.sessionNote, color = c.mutedForeground, fontSize = 12.sp)
    }

    // Changelog — notes rendered in the user's locale.
    if (showChangelog) {
        // The notes are picked by user.locale, while the sheet's titles come from the current
        // strings t, so the two use separate sources for their language.
        val loc = user.locale
        AppSheet(
            onDismiss = { showChangelog = false },
            title = t.changelog,
            subtitle = t.changelogNote,
            cancelLabel = t.close,
            onCancel = { showChangelog = false },
        ) {
            // Entries appear in Changelog.entries order. Each entry has a header of version and
            // date, followed by one bullet per note that notesFor returns for the locale.
            Changelog.entries.forEach { e ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The entry whose version equals the literal shown in the update card gets the
                    // accent color; every other entry uses foreground.
                    Text("v${e.version} · ${e.date}", fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (e.version == "0.22.4") c.accent else c.foreground)
                    Changelog.notesFor(e, loc).forEach { n ->
                        Text("• $n", color = c.mutedForeground, fontSize = 12.sp)
                    }
                }
            }
        }
    }

    // The destructive action clears the flag before calling onSignOut, so the sheet closes even if
    // the callback navigates away. Dismissing or cancelling only clears the flag.
    if (showSignOut) {
        AppSheet(
            { showSignOut = false }, t.signOut, t.confirmQuestion,
            destructiveTitle = t.signOut,
            onDestructive = { showSignOut = false; onSignOut() },
            destructiveOnly = true,
            cancelLabel = t.cancel, onCancel = { showSignOut = false },
        )
    }
}

@Composable
private fun SelectRow(title: String, value: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    val c = LocalPalette.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = c.foreground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // This finds the label for the stored value. A value missing from options falls back to
        // the raw key, so locale "nl" would display "nl".
        val label = options.firstOrNull { it.first == value }?.second ?: value
        Select(label, options, onSelect)
    }
}

@Composable
private fun Select(label: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    val c = LocalPalette.current
    // Each Select keeps its own saveable open flag, so the language and theme dropdowns open
    // independently. Tapping the row sets the flag, and either dismissing or choosing an item
    // clears it.
    var open by rememberSaveable { mutableStateOf(false) }
    Box {
        Row(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, c.border, RoundedCornerShape(12.dp))
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = c.foreground, fontSize = 13.sp)
            Spacer(Modifier.size(6.dp))
            Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(18.dp), tint = c.mutedForeground)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = c.surface) {
            // The destructured label shadows the label parameter inside this loop. Each item shows
            // the option's own label and passes its key k to onSelect after closing the menu.
            options.forEach { (k, label) ->
                DropdownMenuItem(text = { Text(label, fontSize = 13.sp) }, onClick = { open = false; onSelect(k) })
            }
        }
    }
}

// Localized label for a theme key; unknown keys fall back to "system".
@Composable
private fun themeLabel(value: String): String {
    // Reading LocalStrings is why this function must be @Composable, so it can be called only
    // during composition, as the THEMES.map in SettingsScreen does.
    val t = LocalStrings.current
    return when (value) {
        "light" -> t.themeLight
        "dark" -> t.themeDark
        else -> t.themeSystem
    }
}
