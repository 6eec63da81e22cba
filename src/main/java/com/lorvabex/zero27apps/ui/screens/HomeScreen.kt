/*
 * Builds the home screen: a greeting header, an update banner, an optional club card, then either
 * widget cards or module cards. HomeScreen receives all data and callbacks from its caller and
 * passes them down to the private cards. The OweNo card is the exception. It reads its own
 * snapshot through WidgetSnapshotStore and asks OweWidgetWorker for a fresh one when it enters
 * composition. All amounts are formatted by moneyText, which honours the privacy mask. Generic
 * widgets are shaped in two steps. widgetValue parses the JSON payload, and then widgetCopy picks
 * the title and labels, so the value must be computed before the copy.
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
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvabex.zero27apps.data.ModuleDto
import com.lorvabex.zero27apps.data.UserDto
import com.lorvabex.zero27apps.data.WidgetDto
import com.lorvabex.zero27apps.ui.UpdateState
import com.lorvabex.zero27apps.ui.components.PrivacyEye
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.privacy.LocalPrivacyMasked
import com.lorvabex.zero27apps.ui.privacy.currencySymbol
import com.lorvabex.zero27apps.ui.theme.LocalPalette
import com.lorvabex.zero27apps.widget.OweWidgetWorker
import com.lorvabex.zero27apps.widget.WidgetSnapshotStore
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Stateless apart from the OweNo card. Tapping any card reports a module key through onOpenModule,
 * and the caller decides what to open.
 */
@Composable
fun HomeScreen(
    user: UserDto,
    modules: List<ModuleDto>,
    widgets: List<WidgetDto>,
    update: UpdateState,
    onInstallUpdate: () -> Unit,
    onOpenModule: (String) -> Unit = {},
    onAddExpense: () -> Unit = {},
    clubCard: @Composable () -> Unit = {},
) {
    val palette = LocalPalette.current
    val strings = LocalStrings.current

    // The whole screen scrolls as one column, so every card is laid out eagerly, with no lazy
    // list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(user.displayName)
            Spacer(Modifier.size(12.dp))
            Column {
                Text(text = strings.hello, color = palette.mutedForeground, fontSize = 13.sp)
                Text(text = user.displayName, color = palette.foreground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            // The weighted spacer takes all free width, pushing PrivacyEye to the far end of the
            // header row.
            Spacer(Modifier.weight(1f))
            PrivacyEye()
        }

        Text(
            text = strings.mySpace.uppercase(),
            color = palette.mutedForeground,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
        )

        // The banner composes nothing for states it does not handle, so it takes no space then.
        UpdateBanner(update, onInstallUpdate)

        clubCard()

        // Widgets take precedence: when at least one widget exists, modules are not listed at all.
        // The empty-state text appears only when both lists are empty.
        if (widgets.isNotEmpty()) {
            widgets.forEach { widget ->
                val open: () -> Unit = { onOpenModule(widget.moduleKey) }
                // A widget whose moduleKey is exactly "owe-no" gets the richer snapshot card. Its
                // data payload is ignored, and the card also carries the add-expense shortcut.
                if (widget.moduleKey == "owe-no") {
                    OweNoHomeCard(open, onAddExpense)
                } else {
                    WidgetCard(widget, open)
                }
            }
        } else if (modules.isEmpty()) {
            Text(text = strings.noModulesHome, color = palette.mutedForeground, fontSize = 13.sp)
        } else {
            modules.forEach { dto ->
                ModuleCard(dto, onClick = { onOpenModule(dto.key) })
            }
        }
    }
}

/**
 * Circular badge showing the first letter of the user's name.
 */
@Composable
private fun Avatar(name: String) {
    val palette = LocalPalette.current
    Box(
        modifier = Modifier.size(44.dp).background(palette.accent, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The name is trimmed first, so "  ana" yields "A". A blank or empty name falls back to
        // "?".
        val initial = name.trim().take(1).uppercase().ifEmpty { "?" }
        Text(text = initial, color = palette.background, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Clickable row for an installed module, showing its name and version.
 */
@Composable
private fun ModuleCard(dto: ModuleDto, onClick: () -> Unit = {}) {
    val palette = LocalPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(palette.surface, RoundedCornerShape(16.dp))
            .border(1.dp, palette.border, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(
            modifier = Modifier.size(40.dp).background(palette.successSubtle, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Unlike Avatar there is no fallback here, so an empty module name leaves the badge
            // blank.
            Text(text = dto.name.take(1).uppercase(), color = palette.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(text = dto.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(text = "v${dto.version}", color = palette.mutedForeground, fontSize = 12.sp)
        }
    }
}

/**
 * The first when draws the install row only for Available. The second when maps the progress and
 * result states to a one-line status, and both branches fall through to nothing for other states.
 */
@Composable
private fun UpdateBanner(state: UpdateState, onInstall: () -> Unit) {
    val palette = LocalPalette.current
    val strings = LocalStrings.current

    when (state) {
        is UpdateState.Available -> {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.successSubtle, RoundedCornerShape(16.dp))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "${strings.updateAvailable} · v${state.version}", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                Button(onClick = onInstall) { Text(strings.updateInstall) }
            }
        }
        else -> Unit
    }

    // Available is handled by the else branch here, so it never produces a status line as well as
    // the banner.
    val label = when (state) {
        UpdateState.Checking -> strings.checking
        UpdateState.UpToDate -> strings.upToDate
        UpdateState.Downloading -> strings.updateDownloading
        UpdateState.Installing -> strings.updateInstalling
        UpdateState.Failed -> strings.updateFailed
        else -> null
    }
    if (label != null) {
        Text(text = label, color = palette.mutedForeground, fontSize = 12.sp)
    }
}

/**
 * Generic widget card: a header with an initial, title and badge, then either the big value with
 * optional label and detail, or a dash when there is no value.
 */
@Composable
private fun WidgetCard(dto: WidgetDto, onOpen: () -> Unit) {
    val palette = LocalPalette.current
    val strings = LocalStrings.current
    // The value is parsed first because widgetCopy chooses singular or plural labels from it.
    val value = widgetValue(dto)
    val copy = widgetCopy(dto, value)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .background(palette.surface, RoundedCornerShape(16.dp))
            .border(1.dp, palette.border, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier.size(32.dp).background(palette.successSubtle, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // If the title is empty, the badge shows a bullet instead of an empty box.
                val initial = copy.title.take(1).uppercase().ifEmpty { "•" }
                Text(text = initial, color = palette.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Text(text = copy.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text(
                text = strings.widgetBadge,
                modifier = Modifier
                    .background(palette.muted, RoundedCornerShape(999.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = palette.mutedForeground,
                fontSize = 10.sp,
                letterSpacing = 0.6.sp,
            )
        }

        // Label and detail are drawn only when a value exists, even if copy supplies them.
        if (value != null) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = value.value,
                    color = palette.foreground,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                )
                copy.label?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(bottom = 5.dp),
                        color = palette.mutedForeground,
                        fontSize = 12.sp,
                    )
                }
            }
            copy.detail?.let {
                Text(text = it, color = palette.mutedForeground, fontSize = 12.sp)
            }
        } else {
            // Placeholder used when widgetValue returned null: missing, non-object or blank data.
            Text(text = "—", color = palette.mutedForeground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Card for the OweNo module, fed from the locally stored widget snapshot rather than from the
 * WidgetDto. The add-expense pill has its own click handler inside the card's clickable area.
 */
@Composable
private fun OweNoHomeCard(onOpen: () -> Unit, onAddExpense: () -> Unit) {
    val palette = LocalPalette.current
    val strings = LocalStrings.current
    val masked = LocalPrivacyMasked.current
    val context = LocalContext.current
    // remember keeps one store and one state holder across recompositions. The state starts with
    // the cached snapshot, so the card renders immediately without waiting for the refresh.
    val store = remember { WidgetSnapshotStore(context) }
    val snapshotState = remember { mutableStateOf(store.read()) }

    // Ask for a refresh, then poll the store for up to 12 × 500 ms for a newer snapshot.
    LaunchedEffect(Unit) {
        // The timestamp is captured before the refresh is requested. A write that finishes quickly
        // still differs from it and is detected on the first poll.
        val before = store.read().updatedAt
        OweWidgetWorker.refreshNow(context)
        repeat(12) {
            delay(500)
            // Any change of updatedAt counts as newer; the code does no ordering comparison.
            // Returning from the effect stops the polling early.
            if (store.read().updatedAt != before) {
                snapshotState.value = store.read()
                return@LaunchedEffect
            }
        }
        // After the 12 polls, about 6 seconds, the store is read once more regardless, picking up
        // whatever is there.
        snapshotState.value = store.read()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .background(palette.surface, RoundedCornerShape(16.dp))
            .border(1.dp, palette.border, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier.size(32.dp).background(palette.successSubtle, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "€", color = palette.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Text(text = "OweNo", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .background(palette.accent.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                    .clickable(onClick = onAddExpense)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "+", color = palette.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.size(6.dp))
                Text(text = strings.addExpenseShort, color = palette.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.size(8.dp))
            Text(text = "›", color = palette.mutedForeground, fontSize = 18.sp)
        }

        // With more than one currency total, each currency's net is shown on its own. A net of
        // zero or more is drawn in the accent colour and a negative net in the destructive colour.
        if (snapshotState.value.totals.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                snapshotState.value.totals.forEach { snapshotTotal ->
                    Column {
                        Text(text = snapshotTotal.currency, color = palette.mutedForeground, fontSize = 11.sp)
                        Text(
                            text = moneyText(snapshotTotal.netMinor, snapshotTotal.currency, snapshotState.value.locale, masked),
                            color = if (snapshotTotal.netMinor >= 0) palette.accent else palette.destructive,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        } else {
            // With a single total or none, the owed-to-you and you-owe amounts are shown in the
            // snapshot's main currency. A zero amount in either falls back to the muted colour.
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                Column {
                    Text(text = strings.owedToYouLabel, color = palette.mutedForeground, fontSize = 11.sp)
                    Text(
                        text = moneyText(snapshotState.value.owedToYouMinor, snapshotState.value.currency, snapshotState.value.locale, masked),
                        color = if (snapshotState.value.owedToYouMinor > 0) palette.accent else palette.mutedForeground,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Column {
                    Text(text = strings.youOweLabel, color = palette.mutedForeground, fontSize = 11.sp)
                    Text(
                        text = moneyText(snapshotState.value.youOweMinor, snapshotState.value.currency, snapshotState.value.locale, masked),
                        color = if (snapshotState.value.youOweMinor > 0) palette.destructive else palette.mutedForeground,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // When there are no groups, the activity-empty text is shown instead.
        val groups = snapshotState.value.groups
        if (groups.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // At most three groups are listed, each amounted in its own currency.
                groups.take(3).forEach { group ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = group.name, modifier = Modifier.weight(1f), fontSize = 13.sp)
                        Text(
                            text = moneyText(group.amountMinor, group.currency, snapshotState.value.locale, masked),
                            color = if (group.amountMinor < 0) palette.destructive else palette.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        } else {
            Text(text = strings.activityEmpty, color = palette.mutedForeground, fontSize = 12.sp)
        }

        // The last-activity row appears only when a description exists. The text is cut to one
        // line so the amount stays visible at the end.
        snapshotState.value.lastDescription?.let { description ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "${strings.lastActivity}: $description",
                    modifier = Modifier.weight(1f),
                    color = palette.mutedForeground,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
                // If the last entry has no currency of its own, the snapshot's main currency is
                // used.
                Text(text = moneyText(snapshotState.value.lastAmountMinor, snapshotState.value.lastCurrency ?: snapshotState.value.currency, snapshotState.value.locale, masked), color = palette.mutedForeground, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Amounts arrive in the currency's minor units, so 1234 becomes 12.34 in EUR and stays 1234 in
 * JPY. When masked, only the currency symbol is shown and the amount never reaches the
 * formatter.
 */
private fun moneyText(amountMinor: Long, currency: String, locale: String = "en", masked: Boolean = false): String {
    // Masking returns before any formatting, so the amount never appears in the output.
    if (masked) return "••• " + currencySymbol(currency)
    // Any failure is caught and replaced by the fallback string. For example, an unknown code
    // makes Currency.getInstance throw, and 1234 with "XYZ" becomes "12.34 XYZ".
    return runCatching {
        // A new formatter is built on every call, because NumberFormat instances are mutable and
        // the currency is set on this one.
        val formatter = NumberFormat.getCurrencyInstance(Locale.forLanguageTag(locale))
        formatter.currency = Currency.getInstance(currency)
        formatter.format(BigDecimal.valueOf(amountMinor, formatter.currency.defaultFractionDigits))
    }.getOrDefault("${amountMinor / 100.0} $currency")
}

/**
 * Turns a widget's JSON data into the value, label and detail texts, or null when there is nothing
 * to show.
 */
private fun widgetValue(dto: WidgetDto): WidgetValue? {
    // Data that is not a JSON object, including JsonNull, yields no value.
    val data = dto.data as? JsonObject ?: return null
    // The jsonPrimitive accessor throws if "value" is a nested object or array; only a missing key
    // returns null here.
    val value = data["value"]?.jsonPrimitive ?: return null
    // Only blank strings are rejected. A number such as 3 passes through as its literal text "3".
    if (value.isString && value.content.isBlank()) return null
    return WidgetValue(
        value = value.content,
        label = (data["label"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() },
        detail = (data["detail"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() },
    )
}

@Composable
private fun widgetCopy(dto: WidgetDto, value: WidgetValue?): WidgetCopy {
    val strings = LocalStrings.current
    return when {
        // Known keys get fixed titles and localized labels. The label is singular only for the
        // exact text "1", so a missing value or "01" gets the plural.
        dto.key.startsWith("owe-no") || dto.key.contains("groups") -> WidgetCopy(
            title = "OweNo",
            label = if (value?.value == "1") strings.groupOne else strings.groupMany,
            detail = null,
        )
        // A value of exactly "0" adds the nothing-pending detail line under the count.
        dto.key.startsWith("todo") -> WidgetCopy(
            title = strings.widgetTasksTitle,
            label = if (value?.value == "1") strings.widgetTaskOne else strings.widgetTaskMany,
            detail = if (value?.value == "0") strings.widgetNothingPending else null,
        )
        // Any other key falls to the else branch. There the widget's own title is used, and label
        // and detail come straight from its data.
        dto.key.contains("notes") -> WidgetCopy(
            title = strings.notesTitle,
            label = if (value?.value == "1") strings.noteOne else strings.noteMany,
            detail = null,
        )
        else -> WidgetCopy(
            title = dto.title,
            label = value?.label,
            detail = value?.detail,
        )
    }
}
