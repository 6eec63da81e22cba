package com.lorvabex.zero27apps.ui.components

/**
 * Categorías de los grupos del catálogo de emojis.
 */
enum class EmojiLabel { HOME, KITCHEN, FAMILY, PAPERS, HEALTH, TRAVEL }
