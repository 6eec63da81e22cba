/*
 * Holds a fixed emoji palette as a read-only list of EmojiGroup values, each pairing one
 * EmojiLabel category with its emoji strings. The list is built once, when the object is first
 * accessed.
 */
package com.lorvabex.zero27apps.ui.components

/**
 * Catálogo de emojis agrupados por categoría.
 *
 * 72 emojis (12 por grupo).
 */
object EmojiCatalog {

    /**
     * Each label appears exactly once, in EmojiLabel's declaration order, so a group's index
     * equals its label's ordinal (HOME is 0, TRAVEL is 5). Some entries span several code points,
     * such as those with variation selectors and the zero-width-joined family, so code must not
     * assume one char per emoji.
     */
    val groups: List<EmojiGroup> = listOf(
        EmojiGroup(
            label = EmojiLabel.HOME,
            emojis = listOf(
                "🏠", "🛋️", "🛏️", "🧹", "🧽", "🧺",
                "🧼", "🚿", "🪣", "💡", "🔌", "🪴",
            )
        ),
        EmojiGroup(
            label = EmojiLabel.KITCHEN,
            emojis = listOf(
                "🛒", "🍽️", "🍳", "🥘", "🧴", "🧻",
                "🥛", "🍞", "🥦", "🍎", "☕", "🗑️",
            )
        ),
        EmojiGroup(
            label = EmojiLabel.FAMILY,
            emojis = listOf(
                "👨‍👩‍👧", "🧒", "🎒", "📚", "✏️", "🧸",
                "🍼", "🐕", "🐈", "🐟", "⚽", "🎨",
            )
        ),
        EmojiGroup(
            label = EmojiLabel.PAPERS,
            emojis = listOf(
                "📄", "🧾", "💶", "🏦", "📅", "✉️",
                "📦", "🖨️", "🗂️", "🔑", "⏰", "🔧",
            )
        ),
        EmojiGroup(
            label = EmojiLabel.HEALTH,
            emojis = listOf(
                "💊", "🩺", "🏥", "🦷", "🏃", "🚴",
                "🏊", "🧘", "🚑", "☀️", "❄️", "🌧️",
            )
        ),
        EmojiGroup(
            label = EmojiLabel.TRAVEL,
            emojis = listOf(
                "🚗", "🚌", "🚲", "⛽", "🧳", "✈️",
                "🎁", "🎉", "🎂", "🎬", "🎮", "🎵",
            )
        ),
    )
}
