/*
 * Refreshes the shared OweStore once for every JSON object the collected flow emits.
 */
package com.lorvabex.zero27apps.ui.screens

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

internal class GroupRefreshCollector(
    private val groupId: String,
    private val store: OweStore
) : FlowCollector<JsonObject> {
    /**
     * The emitted value is ignored, so any arrival triggers a refresh.
     */
    override suspend fun emit(value: JsonObject) { store.refresh() }
}
