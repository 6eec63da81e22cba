/*
 * Compose helpers that style small controls with colors read from LocalPalette: a pill whose fill,
 * text color and weight follow a selected flag, a colored tag, bordered text actions laid out in a
 * spaced row, and a muted full-width label. insertAtSelection holds no UI and returns a new
 * TextFieldValue rather than changing the one passed in.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvabex.zero27apps.ui.theme.LocalPalette

/** Kompakte Pill/Tag/Action/ActionRow/Abschnittslabel/TextField-Helfer. */

@Composable
internal fun TodoPill(label: String, selected: Boolean, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // A 999.dp radius is larger than half of any realistic height, so the ends render as full
    // semicircles. Padding comes last, so the background, border and click area all cover the
    // padded box.
    Box(
        modifier = Modifier
            .background(if (selected) palette.accent else palette.surface, shape = RoundedCornerShape(999.dp))
            .border(1.dp, palette.border, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        // The selected flag switches both the text color and the font weight, so selection does
        // not depend on color alone.
        Text(
            text = label,
            color = if (selected) palette.accentForeground else palette.mutedForeground,
            fontSize = 11.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
internal fun TodoTag(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        fontSize = 10.5.sp,
    )
}

@Composable
internal fun TodoAction(label: String, onClick: () -> Unit) {
    val palette = LocalPalette.current
    Box(
        modifier = Modifier
            .background(palette.surface, shape = RoundedCornerShape(9.dp))
            .border(1.dp, palette.border, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
    ) {
        Text(
            text = label,
            color = palette.accent,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
internal fun TodoActionRow(vararg actions: Pair<String, () -> Unit>) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each pair is destructured into label and callback, and the buttons appear left to right
        // in argument order.
        actions.forEach { (label, onClick) -> TodoAction(label, onClick) }
    }
}

@Composable
internal fun TodoSectionLabel(text: String) {
    val palette = LocalPalette.current
    Text(
        text = text,
        color = palette.mutedForeground,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
    )
}

/** Fügt ein Emoji an der aktuellen Cursor-/Auswahlposition ein (ersetzt eine Auswahl) und
 *  setzt den Cursor dahinter. */
internal fun insertAtSelection(current: TextFieldValue, emoji: String): TextFieldValue {
    val text = current.text
    // min and max order a reversed selection, and coerceIn clamps stale offsets. For example, text
    // "ab" with selection (2, 0) gives start 0 and end 2, so both characters are replaced.
    val start = current.selection.min.coerceIn(0, text.length)
    val end = current.selection.max.coerceIn(0, text.length)
    val newText = text.replaceRange(start, end, emoji)
    // The new selection is collapsed to just after the inserted text. A collapsed cursor at 1 with
    // a two-character emoji ends at 3.
    return TextFieldValue(newText, TextRange(start + emoji.length))
}
