/*
 * Serializable task record with string-coded state and recurrence; the getter-only flags below are
 * derived from them and are not serialized.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

// Time-valued fields (dueOn, periodStart, periodEnd, completedAt) are kept as plain strings.
@Serializable
data class TodoTaskDto(
    val id: String,
    val groupId: String,
    val title: String,
    val notes: String? = null,
    val categoryId: String? = null,
    val power: Int? = null,
    val assigneeId: String? = null,
    val assigneeName: String = "",
    val state: String = "pending",
    val recurrence: String = "none",
    val keepAssignee: Boolean = false,
    val dueOn: String? = null,
    val periodStart: String? = null,
    val periodEnd: String? = null,
    val completedAt: String? = null,
) {
    /**
     * Only the exact lowercase string "done" counts.
     */
    val done: Boolean get() = state == "done"
    /**
     * Ignores assigneeName; only a null assigneeId means free.
     */
    val free: Boolean get() = assigneeId == null
    /**
     * Any value except "none", even an unknown one, counts as periodic.
     */
    val periodic: Boolean get() = recurrence != "none"
}
