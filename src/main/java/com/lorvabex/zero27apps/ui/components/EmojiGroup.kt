/*
 * Pairs one category label with its ordered list of emoji strings.
 */
package com.lorvabex.zero27apps.ui.components

data class EmojiGroup(
    val label: EmojiLabel,
    val emojis: List<String>,
)
