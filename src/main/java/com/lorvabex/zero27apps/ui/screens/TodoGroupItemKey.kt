package com.lorvabex.zero27apps.ui.screens

/**
 * Maps a list position to its item's key; index must lie within items.
 */
internal class TodoGroupItemKey(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
