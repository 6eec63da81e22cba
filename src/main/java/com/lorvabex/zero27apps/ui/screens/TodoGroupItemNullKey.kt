package com.lorvabex.zero27apps.ui.screens

/**
 * Returns null for every item, whatever value is passed in.
 */
internal object TodoGroupItemNullKey :
    (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
