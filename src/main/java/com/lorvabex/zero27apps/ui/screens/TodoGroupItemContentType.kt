package com.lorvabex.zero27apps.ui.screens

/**
 * Maps a list position to its item's content type; index must lie within items.
 */
internal class TodoGroupItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
