/*
 * Renders a scrolling emoji palette from EmojiCatalog.groups. Each group gets a localized heading
 * from groupLabel, followed by its emojis split into rows of EmojiChip boxes. A tap on a chip
 * hands that chip's emoji string straight to the caller's onPick. Colors and strings are read from
 * the LocalPalette and LocalStrings composition locals.
 */
package com.lorvabex.zero27apps.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.i18n.Strings
import com.lorvabex.zero27apps.ui.theme.LocalPalette

/**
 * Tappable emoji palette. Grouped by label, laid out in rows of six, and scrolls
 * internally once it would get taller than 224 dp. Tapping an emoji calls [onPick].
 */
@Composable
fun EmojiPicker(onPick: (String) -> Unit) {
    val palette = LocalPalette.current
    val strings = LocalStrings.current
    // heightIn comes before verticalScroll, so the scroll container itself is capped at 224 dp and
    // any content past that is reached by scrolling.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 224.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 0.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The index only decides the heading's top padding: the first group sits flush, and each
        // later group gets 6 dp of separation.
        EmojiCatalog.groups.forEachIndexed { index, group ->
            Text(
                groupLabel(group.label, strings),
                color = palette.mutedForeground,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = if (index == 0) 0.dp else 6.dp, bottom = 2.dp),
            )
            // For example, a group of 14 emojis becomes rows of 6, 6 and 2. The short last row is
            // not stretched and stays at the start edge.
            group.emojis.chunked(6).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { emoji -> EmojiChip(emoji, onPick) }
                }
            }
        }
    }
}

/** A single big, tappable emoji — the picker's unit of choice. */
@Composable
private fun EmojiChip(emoji: String, onPick: (String) -> Unit) {
    val palette = LocalPalette.current
    // The Button role makes accessibility services announce each chip as a button, alongside the
    // clickable that reports the emoji.
    Box(
        Modifier
            .size(42.dp)
            .background(palette.surface, RoundedCornerShape(11.dp))
            .border(1.dp, palette.border, RoundedCornerShape(11.dp))
            .semantics { role = Role.Button }
            .clickable { onPick(emoji) },
        contentAlignment = Alignment.Center,
    ) {
        Text(emoji, fontSize = 19.sp) // emoji glyphs: not themed
    }
}

/**
 * This when is an expression with no else branch, so the compiler requires every EmojiLabel value
 * to be covered, and a new label will not build until it is mapped to a string here.
 */
private fun groupLabel(label: EmojiLabel, strings: Strings): String = when (label) {
    EmojiLabel.HOME -> strings.emojiHome
    EmojiLabel.KITCHEN -> strings.emojiKitchen
    EmojiLabel.FAMILY -> strings.emojiFamily
    EmojiLabel.PAPERS -> strings.emojiPapers
    EmojiLabel.HEALTH -> strings.emojiHealth
    EmojiLabel.TRAVEL -> strings.emojiTravel
}
