/*
 * Ignores the content of each decoded JSON object and calls onRefresh, so every broadcast becomes
 * a refresh signal.
 */
package com.lorvabex.zero27apps.ui.screens

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

internal class RefreshCollector(
    private val onRefresh: () -> Unit,
) : FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) = onRefresh()
}
